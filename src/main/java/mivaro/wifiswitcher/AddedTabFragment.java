/*
 * Shows the saved networks to switch between, one row per entry named in the addKey setting,
 * matched against the latest Wi-Fi scan to fill in security, signal level and whether the row is
 * the connected access point. onCreateView builds the list and sets up the switch that starts or
 * stops SwitchService. It also registers a receiver so that an "update" broadcast rebuilds the
 * list; later resumes and dialog results rebuild it too. Rows can be dragged: DragListener
 * reorders the adapter at each step and, when the drag ends, writes the new order back to addKey.
 * release frees the ad, list, adapter and receiver, and its null checks let both destroy callbacks
 * call it.
 */
package mivaro.wifiswitcher;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class AddedTabFragment extends Fragment {

	/**
	 * Rebuilds the list when an "update" broadcast arrives; it is registered on the hosting
	 * activity in onCreateView and unregistered in release.
	 */
	BroadcastReceiver receiver;
    private AdView adView;
    SortableListView listView;
    ListAdapter adapter;

    /**
     * Set by onCreateView so that the first onResume, which follows it in the fragment lifecycle,
     * skips rebuilding the list just built; onResume clears it, so later resumes rebuild.
     */
    private boolean createFlag;
    AdRequest adRequest;
    @Override
    public void onDestroyView(){
    	release();
        super.onDestroyView();
    }
	@Override
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
    	  final View v= inflater.inflate(R.layout.fragment_added_tab, container, false);

        Switch swtStatus = (Switch) v.findViewById(R.id.swtStatus);
        // The switch takes its initial state from whether SwitchService is already running; it is
        // set before the listener is attached, so this setChecked does not start the service
        // again.
        if (isServiceRunning(v.getContext(), "mivaro.wifiswitcher.SwitchService")) {
            swtStatus.setChecked(true);
        }
        swtStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Each toggle maps directly to startService or stopService with the same explicit
                // intent for SwitchService.
                if (isChecked) {
                    Intent intent = new Intent(getActivity(), SwitchService.class);
                    getActivity().startService(intent);
                } else {
                    Intent intent = new Intent(getActivity(), SwitchService.class);
                    getActivity().stopService(intent);
                }
            }
        });

        adView = (AdView) v.findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest );
        createListView(v);
        createFlag=true;
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // getView is the view returned below once onCreateView has finished;
                // createListView does nothing when it is null.
                createListView(getView());
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update");
        getActivity().registerReceiver(receiver, intentFilter);

        return v;
    }

	/**
	 * Builds one row per saved entry and installs a new adapter, drag listener and click listener
	 * on lvAdded. Each row is an eight-item list that ListAdapter reads by index: 0 display name,
	 * 1 SSID, 2 security text, 3 key icon shown, 4 signal level or null, 5 connected, 6 monitoring
	 * icon (always false here), 7 show the SSID line (always true here).
	 */
	private void createListView(View view) {
		if(view!=null){
			
		 WifiManager wifi = (WifiManager)view.getContext().getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInfo = wifi.getConnectionInfo();

	        // startScan only asks for a new scan; getScanResults returns the results of the last
	        // completed one, so a rebuild may show levels from an earlier scan.
	        wifi.startScan();
	        List<ScanResult> sResult = wifi.getScanResults();

	        List<List<Object>> listData = new ArrayList<List<Object>>();
	        // addCount says how many addKey entries to read. addKey holds comma-separated quoted
	        // entries such as "\"Home@@0\"", and each entry with its quotes removed is the setting
	        // key of a stored value "name,SSID,keyType". The first addCount entries must exist,
	        // and each stored value must have three fields.
	        int count = SettingManager.getInt("addCount", 0);
	        String []keyArray = SettingManager.getString("addKey", "").split(",");

	        for(int i =0;i<count;i++){
	            List<Object> list = new ArrayList<Object>();
	            String string = SettingManager.getString(keyArray[i].replace("\"",""), "");
	            String []strArray = string.split(",");
	            list.add(strArray[0]);
	            list.add(strArray[1]);
	            // When there are scan results, the row takes its live data from the first scan
	            // result whose SSID matches and whose security fits the stored key type; if none
	            // does, the fallback at the last index fills in the stored type's text, a null
	            // level and not connected.
	            if(sResult!=null && !sResult.isEmpty()){
	                for(int j=0;j<sResult.size();j++){
	                    if(sResult.get(j).SSID.equals(strArray[1])){
	                        String capabilities = sResult.get(j).capabilities;

	                        // Key type 0 needs WPA- or WPA2- in the capabilities, 1 needs WEP and
	                        // 2 needs none of the three. For example, "[WPA2-PSK-CCMP][ESS]" fits
	                        // only type 0, so an entry with the same SSID saved as open is not
	                        // matched to it.
	                        if(((capabilities.contains("WPA-")||capabilities.contains("WPA2-"))&&strArray[2].equals("0"))||(capabilities.contains("WEP")&&strArray[2].equals("1"))||(!capabilities.contains("WPA-")&&!capabilities.contains("WPA2-")&&!capabilities.contains("WEP")&&strArray[2].equals("2"))){
	                            String encryption = "";
	                            // "WPA2-" does not contain "WPA-", so finding both tokens means a
	                            // mixed-mode network, shown as WPA/WPA2.
	                            if(capabilities.contains("WPA-") && capabilities.contains("WPA2-")){
	                                encryption = "WPA/WPA2";
	                            } else if(capabilities.contains("WPA-")){
	                                encryption = "WPA";
	                            } else if(capabilities.contains("WPA2-")){
	                                encryption = "WPA2";
	                            } else if(capabilities.contains("WEP")){
	                                encryption = "WEP";
	                            }
	                            // Open entries (type 2) show the encryption_op text and no key
	                            // icon; the others show the scanned security and the key icon.
	                            if(strArray[2].equals("2")){
	                                list.add(getResources().getString(R.string.encryption_op));
	                                list.add(false);
	                            }else{
	                                list.add(encryption);
	                                list.add(true);
	                            }
	                            list.add(sResult.get(j).level);

	                            // The row counts as connected only when the device has an IP
	                            // address and the connection's BSSID is this scan result's. Both
	                            // branches leave the scan loop, so the fallback below is never
	                            // added after a match.
	                            if(wifiInfo.getIpAddress()!=0 && sResult.get(j).BSSID.equals(wifiInfo.getBSSID())){
	                                list.add(true);
	                            }else{
	                                list.add(false);
	                                break;
	                            }
	                            break;
	                        }
	                    }

	                    // Reached on the last scan result only when no earlier one matched,
	                    // because a match breaks out first; type 0 is shown as WPA/WPA2 because
	                    // the exact WPA variant is only known from a scan.
	                    if(j==sResult.size()-1){
	                        if(strArray[2].equals("0")){
	                            list.add("WPA/WPA2");
	                        }else if(strArray[2].equals("1")){
	                            list.add("WEP");
	                        }else{
	                            list.add(getResources().getString(R.string.encryption_op));
	                        }
	                        if(strArray[2].equals("2")){
	                            list.add(false);
	                        }else{
	                            list.add(true);
	                        }
	                        list.add(null);
	                        list.add(false);
	                    }
	                }
	            }else{
	                // No scan results at all: the same fallback as above, with a null level that
	                // hides the signal icon.
	                if(strArray[2].equals("0")){
	                    list.add("WPA/WPA2");
	                }else if(strArray[2].equals("1")){
	                    list.add("WEP");
	                }else{
	                    list.add(getResources().getString(R.string.encryption_op));
	                }
	                if(strArray[2].equals("2")){
	                    list.add(false);
	                }else{
	                    list.add(true);
	                }
	                list.add(null);
	                list.add(false);
	            }
	            list.add(false);
	            list.add(true);

	            listData.add(list);
	        }
	        
	        // Every rebuild replaces the old adapter with a new one.
	        adapter = new ListAdapter(view.getContext(), 0, (ArrayList<List<Object>>) listData);

	        
	        listView = (SortableListView) view.findViewById(R.id.lvAdded);
	        listView.setAdapter(adapter);
	        listView.setDragListener(new DragListener());
	        listView.setSortable(true);
	
	        listView.setLongClickable(true);
	        


	        // A tap opens ListDialogFragment on that row's list in added mode, with this fragment
	        // as target and request code 0, which onActivityResult checks before rebuilding.
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


	            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	                SortableListView listView = (SortableListView)parent;

	                List<Object> listData = (List<Object>)listView.getItemAtPosition(position);
	                ListDialogFragment newFragment = new ListDialogFragment();
	                newFragment.setAddedFlag(true);
	                newFragment.setListData(listData);
	                newFragment.setTargetFragment(AddedTabFragment.this, 0);
	                newFragment.show(getFragmentManager(), "list_dialog");
	            }
	        });
		}
	}



    /**
     * Live reordering for lvAdded: onDuringDrag rebuilds the adapter with the dragged row moved
     * each time it passes another row, and onStopDrag saves the final order.
     */
    class DragListener extends SortableListView.SimpleDragListener {
    	
    	

        @Override
        public int onStartDrag(int itemIndex) {
            return itemIndex;
        }
        @Override
        public int onDuringDrag(int positionFrom, int positionTo) {
            // Negative positions and no movement leave the list as it is; returning positionFrom
            // keeps the drag at its current row.
            if (positionFrom < 0 || positionTo < 0 || positionFrom == positionTo) {
                return positionFrom;
            }
            int min = 0, max = 0;

            SortableListView sortableListView=(SortableListView) AddedTabFragment.this.getView().findViewById(R.id.lvAdded);
            ListAdapter ll = (ListAdapter)sortableListView.getAdapter();
            List<Object>  listData = new ArrayList<Object>();

            // Rebuild the item order with the dragged item moved to its new position
            if(positionFrom<positionTo){
                // Moving down: rows min+1..max shift up one place and the moved row lands at max,
                // so A,B,C,D,E dragged from 1 to 3 gives A,C,D,B,E.
                min = positionFrom;
                max = positionTo;

                List<Object> moved = (List<Object>) ll.getItem(min);
                for(int i=0;i<ll.getCount();i++){
                    if(i>=min && i<max){
                        listData.add(ll.getItem(i+1));
                    }else if(i==max){
                        listData.add(moved);
                    }else{
                        listData.add(ll.getItem(i));
                    }
                }
            }else if(positionFrom>positionTo){
                // Moving up: rows min..max-1 shift down one place and the moved row lands at min,
                // so A,B,C,D,E dragged from 3 to 1 gives A,D,B,C,E.
                min = positionTo;
                max = positionFrom;

                List<Object> moved = (List<Object>) ll.getItem(max);
                for(int i=0;i<ll.getCount();i++){
                    if(i<=max && i>min){
                        listData.add(ll.getItem(i-1));
                    }else if(i==min){
                        listData.add(moved);
                    }else{
                        listData.add(ll.getItem(i));
                    }
                }
            }

            ListAdapter adapter = new ListAdapter(AddedTabFragment.this.getView().getContext(), 0, (ArrayList<Object>) listData);
            // setAdapter resets the scroll, so the first visible position and its top offset are
            // read before and restored after; getChildAt(0) needs at least one visible row.
            int position = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();
            ((SortableListView)AddedTabFragment.this.getView().findViewById(R.id.lvAdded)).setAdapter(adapter);
            ((SortableListView)AddedTabFragment.this.getView().findViewById(R.id.lvAdded)).invalidateViews();
            listView.setSelectionFromTop(position, top);
            // Returning positionTo makes the row's new place the positionFrom of the next call.
            return positionTo;
        }
        @Override
        public boolean onStopDrag(int itemIndexFrom, int itemIndexTo) {

            SortableListView sortableListView=(SortableListView) AddedTabFragment.this.getView().findViewById(R.id.lvAdded);
            ListAdapter la = (ListAdapter)sortableListView.getAdapter();
            String string = "";

            // Save the new order as "\"SSID@@keyType\"" entries
            for(int i=0;i<la.getCount();i++){
                // The key type is derived back from the shown security text: WPA/WPA2, WPA or WPA2
                // give 0, WEP gives 1, and anything else, such as the encryption_op text, gives 2.
                // Each entry therefore names the same setting key that createListView reads.
                List<Object> item = (List<Object>) la.getItem(i);
                String encryption = item.get(2).toString();
                String keyType = "2";
                if(encryption.equals("WPA/WPA2") || encryption.equals("WPA") || encryption.equals("WPA2")){
                    keyType = "0";
                }else if(encryption.equals("WEP")){
                    keyType = "1";
                }
                string += "\""+item.get(1)+"@@"+keyType+"\""+",";
            }
            // Drops the trailing comma, so "\"Home@@0\",\"Cafe@@2\"," becomes
            // "\"Home@@0\",\"Cafe@@2\"". The list must hold at least one row. addCount is left
            // unchanged because only the order changed.
            SettingManager.setString("addKey", string.substring(0, string.length()-1));

            return super.onStopDrag(itemIndexFrom, itemIndexTo);


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one passed to setTargetFragment when the row dialog is shown.
        if(requestCode == 0) {
            createListView(getView());
        }
    }
    /**
     * Looks for a running service with exactly this fully qualified class name; up to
     * Integer.MAX_VALUE services are requested so that none are cut off.
     */
    static boolean isServiceRunning(Context ctx, String serviceClassName){
        final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> listServiceInfo = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo curr : listServiceInfo) {
            if (curr.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onPause() {
      adView.pause();
      super.onPause();
    }
    @Override
    public void onResume() {
        // Every resume except the one right after onCreateView rebuilds the list from the latest
        // scan results.
        if(!createFlag){
            createListView(getView());
        }
        createFlag = false;
      super.onResume();
      adView.resume();
    }
    @Override
    public void onDestroy() {
        release();
      super.onDestroy();
    }
    private void release(){
        if(adView!=null){
            adView.destroy();
            adView=null;
        }
        if(adRequest!=null){
            adRequest=null;
        }
        if(listView!=null){
            listView.setAdapter(null);
            listView=null;
        }
        if(adapter!=null){
            adapter.clear();
            adapter=null;
        }
        if(receiver!=null){
            getActivity().unregisterReceiver(receiver);
            receiver=null;
        }
    }
}
