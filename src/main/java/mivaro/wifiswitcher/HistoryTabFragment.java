/*
 * Lists nearby and saved Wi-Fi networks. createView pairs the latest scan results, sorted
 * strongest first, with the device's configured networks and builds one row per pair. The
 * connected access point goes on top and saved networks left unpaired go at the bottom; scan
 * results with no fitting configuration get no row. Rows use the same eight-item layout
 * ListAdapter reads, with index 6 marking networks already in the addKey setting. A tap opens
 * ListDialogFragment for that row, a result with request code 0 rebuilds the list, and release
 * frees the ad view and list.
 */
package mivaro.wifiswitcher;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryTabFragment extends Fragment {
    private AdView adView;
    ListView listView;
    ListAdapter adapter;


    AdRequest adRequest;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one passed to setTargetFragment when the row dialog is shown.
        if(requestCode == 0) {
            createView(getView());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
    	View view= inflater.inflate(R.layout.fragment_history_tab, container, false);
        // createView is given the inflated view because getView is still null inside onCreateView.
        createView(view);
        adView = (AdView) view.findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return view;
    }

    /**
     * Nothing is built when either the scan results or the configured networks are null, which
     * leaves any earlier adapter in place. Both lists are changed in place: paired entries are
     * removed, so each scan result and each configuration yields at most one row.
     */
    private void createView(View view){
        WifiManager wifi = (WifiManager)view.getContext().getSystemService(Context.WIFI_SERVICE);

        // startScan only requests a scan; getScanResults returns the last completed results.
        wifi.startScan();
        List<ScanResult> sResult = wifi.getScanResults();
        if (sResult != null) {
            List<WifiConfiguration> result = wifi.getConfiguredNetworks();

            if(result != null) {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                List<List<Object>> listData = new ArrayList<List<Object>>();

                // Sorting first makes the paired rows below come out strongest first, since they
                // are added in scan order.
                Collections.sort(sResult, new LevelSort());

                String []keyArray = SettingManager.getString("addKey", "").split(",");

                // getNetworkId is -1 when no configured network is active, and an IP address of 0
                // means the connection has no address yet; neither case gets a connected row.
                int numId = wifiInfo.getNetworkId();

                if (numId != -1 && wifiInfo.getIpAddress() != 0) {

                    // The connected configuration is dropped so it is not listed a second time
                    // below. It goes back to be listed with the others when the scan does not hold
                    // the connected access point.
                    WifiConfiguration connected = null;
                    for (int i = 0; i < result.size(); i++) {
                        if (numId == result.get(i).networkId) {
                            connected = result.remove(i);
                            break;
                        }
                    }

                    // The connected row is found by BSSID rather than SSID, so only the exact
                    // access point in use is marked; it gets index 5 true and is added first.
                    String bssid = wifiInfo.getBSSID();
                    int i;
                    for (i = 0; i < sResult.size(); i++) {
                        if (bssid.equals(sResult.get(i).BSSID)) {

                            List<Object> list = new ArrayList<Object>();
                            // Both the display name and the SSID columns take the scanned SSID.
                            list.add(sResult.get(i).SSID);
                            list.add(sResult.get(i).SSID);

                            String capabilities = sResult.get(i).capabilities;


                            String encryption = "";
                            if (capabilities.contains("WPA-") && capabilities.contains("WPA2-")) {
                                encryption = "WPA/WPA2";
                            } else if (capabilities.contains("WPA-")) {
                                encryption = "WPA";
                            } else if (capabilities.contains("WPA2-")) {
                                encryption = "WPA2";
                            } else if (capabilities.contains("WEP")) {
                                encryption = "WEP";
                            }
                            // No WPA or WEP token means an open network: the encryption_op text
                            // and no key icon.
                            if (encryption.equals("")) {
                                list.add(getResources().getString(R.string.encryption_op));
                                list.add(false);
                            } else {
                                list.add(encryption);
                                list.add(true);
                            }
                            list.add(sResult.get(i).level);
                            list.add(true);
                            // The key type mirrors the one AddedTabFragment stores: 0 for any WPA
                            // form, 1 for WEP and 2 for open. Index 6 is true when
                            // "\"SSID@@type\"" is one of the addKey entries, for example
                            // "\"Home@@0\"" for a WPA2 network named Home.
                            String key = "";
                            if (encryption.equals("") || encryption.equals("WEP")) {
                                if (encryption.equals("WEP")) {
                                    key = "1";
                                } else {
                                    key = "2";
                                }
                            } else {
                                key = "0";
                            }
                            if (Arrays.asList(keyArray).contains("\"" + sResult.get(i).SSID + "@@" + key + "\"")) {
                                list.add(true);
                            } else {
                                list.add(false);
                            }
                            list.add(false);
                            listData.add(list);

                            // Removing the scan result keeps the loop below from listing the
                            // connected access point again; clearing connected stops its
                            // configuration from being put back.
                            sResult.remove(i);
                            connected = null;
                            break;
                        }
                    }
                    if (connected != null) {
                        result.add(0, connected);
                    }

                }

                // Each scan result, strongest first, is offered to the configurations still
                // unpaired.
                for (int i = 0; i < sResult.size(); i++) {


                    for (int j = result.size() - 1; j >= 0; j--) {


                        // Configurations hold the SSID in quotes, so it is compared with the
                        // quotes stripped; the search runs from the last configuration down and
                        // takes the first one that fits.
                        if (sResult.get(i).SSID.equals(result.get(j).SSID.replace("\"", ""))) {

                            String capabilities = sResult.get(i).capabilities;

                            // A scan result pairs only when this test says its security fits the
                            // configuration.
                            if (((capabilities.contains("WPA-") || capabilities.contains("WPA2-")) && result.get(j).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) ||
                                    (capabilities.contains("WEP") && result.get(j).allowedAuthAlgorithms.length() > 0) ||
                                    (!capabilities.contains("WPA-") && !capabilities.contains("WPA2-") && !capabilities.contains("WEP") &&
                                            !result.get(j).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) && result.get(j).allowedAuthAlgorithms.length() == 0)) {
                                // Paired rows are never marked connected, since the connected
                                // access point was handled above.
                                List<Object> list = new ArrayList<Object>();
                                list.add(sResult.get(i).SSID);
                                list.add(sResult.get(i).SSID);

                                String encryption = "";
                                if (capabilities.contains("WPA-") && capabilities.contains("WPA2-")) {
                                    encryption = "WPA/WPA2";
                                } else if (capabilities.contains("WPA-")) {
                                    encryption = "WPA";
                                } else if (capabilities.contains("WPA2-")) {
                                    encryption = "WPA2";
                                } else if (capabilities.contains("WEP")) {
                                    encryption = "WEP";
                                }
                                if (encryption.equals("")) {
                                    list.add(getResources().getString(R.string.encryption_op));
                                    list.add(false);
                                } else {
                                    list.add(encryption);
                                    list.add(true);
                                }
                                list.add(sResult.get(i).level);
                                list.add(false);

                                String key = "";
                                if (encryption.equals("") || encryption.equals("WEP")) {
                                    if (encryption.equals("WEP")) {
                                        key = "1";
                                    } else {
                                        key = "2";
                                    }
                                } else {
                                    key = "0";
                                }
                                if (Arrays.asList(keyArray).contains("\"" + sResult.get(i).SSID + "@@" + key + "\"")) {
                                    list.add(true);
                                } else {
                                    list.add(false);
                                }
                                list.add(false);


                                listData.add(list);
                                // Removing the configuration lets it pair with only one scan
                                // result; the break ends the search for this scan result.
                                result.remove(j);
                                break;
                            }

                        }
                    }
                }

                // The remaining configurations were not paired with any scan result, including the
                // connected one when its access point was missing from the scan; their security
                // comes from the configuration alone.
                String encryOp = getResources().getString(R.string.encryption_op);
                for (int i = 0; i < result.size(); i++) {
                    List<Object> list = new ArrayList<Object>();
                    list.add(result.get(i).SSID.replace("\"", ""));
                    list.add(result.get(i).SSID.replace("\"", ""));
                    String encryption = "";
                    // An allowed WPA_PSK gives WPA/WPA2 without telling which; otherwise any
                    // allowed authentication algorithm is taken as WEP and none as open. For
                    // example, a configuration with only WPA_PSK set shows WPA/WPA2 with the key
                    // icon.
                    if (result.get(i).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                        encryption = "WPA/WPA2";
                    } else {
                        if (result.get(i).allowedAuthAlgorithms.length() == 0) {
                            encryption = encryOp;
                        } else {
                            encryption = "WEP";
                        }
                    }
                    list.add(encryption);

                    if (encryption.equals(encryOp)) {
                        list.add(false);
                    } else {
                        list.add(true);
                    }
                    // There is no scan result, so the level is null, which hides the signal icon,
                    // and the row is not connected.
                    list.add(null);
                    list.add(false);
                    String key = "";
                    if (encryption.equals(encryOp) || encryption.equals("WEP")) {
                        if (encryption.equals("WEP")) {
                            key = "1";
                        } else {
                            key = "2";
                        }
                    } else {
                        key = "0";
                    }
                    if (Arrays.asList(keyArray).contains("\"" + result.get(i).SSID.replace("\"", "") + "@@" + key + "\"")) {
                        list.add(true);
                    } else {
                        list.add(false);
                    }
                    list.add(false);

                    listData.add(list);

                }


                // Each build replaces any earlier adapter with a new one; this list has no drag
                // sorting.
                adapter = new ListAdapter(view.getContext(), 0, (ArrayList<List<Object>>) listData);

                listView = (ListView) view.findViewById(R.id.lvHistory);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    // Unlike the added tab, the dialog is not put in added mode.
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListView listView = (ListView) parent;

                        List<Object> listData = (List<Object>) listView.getItemAtPosition(position);
                        ListDialogFragment newFragment = new ListDialogFragment();
                        newFragment.setListData(listData);
                        newFragment.setTargetFragment(HistoryTabFragment.this, 0);
                        newFragment.show(getFragmentManager(), "list_dialog");
                    }
                });
            }
        }
    }

    // Sorts scan results by signal level, strongest first
    private class LevelSort implements Comparator<ScanResult> {

        @Override
        public int compare(ScanResult first, ScanResult second) {
            // Levels are negative dBm, so with -70 as first and -40 as second the result is 30,
            // which places -40 before -70.
            return second.level - first.level;
        }
    }

    @Override
    public void onPause() {
      adView.pause();
      super.onPause();
    }
    @Override
    public void onResume() {
      // Unlike the added tab, resuming does not rebuild the list.
      super.onResume();
      adView.resume();
    }
    @Override
    public void onDestroyView(){
    	release();
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        release();
      super.onDestroy();
    }
    /**
     * Null checks let onDestroyView and then onDestroy both call this, and the second call finds
     * nothing left to free.
     */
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
    }
}
