/*
 * Runs a foreground service that, on a repeating Timer, walks a saved list of access points in
 * order and tries to keep the phone on the first one in range. onStartCommand schedules switcher
 * at the configured interval. Each tick reads the "addKey" list from SettingManager, checks it
 * against the current WifiInfo, the scan results and the configured networks, and may enable a
 * network and poll until it gets an IP. Each outcome goes through showNotification, which records
 * the shown name and status so later ticks repost only on a change, and broadcasts an "update"
 * intent.
 */
package mivaro.wifiswitcher;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SwitchService extends Service {
    /**
     * One Timer thread runs every tick in turn, so a slow tick delays the next one; onDestroy
     * cancels it and sets it to null, and onStartCommand then builds a new one.
     */
    private Timer timer = new Timer();
    /**
     * Name last passed to showNotification; starting empty means the first real result always
     * differs and gets shown.
     */
    private String apName = "";
    /**
     * Status code last shown (0 to 5, see showNotification); -1 never matches a real code, so the
     * first status check always reposts.
     */
    private int currentStatus = -1;
    private ArrayList<String> errList = new ArrayList<String>();
    WifiManager manager;
    List<WifiConfiguration> result;
    List<ScanResult> sResult;
    WifiConfiguration config;
    /**
     * Set when an earlier entry in this tick could not be used (failed or skipped), so a later
     * successful connection is shown with status 3 instead of 1.
     */
    Boolean skipFlag = false;
    Notification notification;
    Intent notificationIntent;
    PendingIntent contentIntent;
    Intent updateIntent = new Intent();

    public void onCreate() {
        super.onCreate();
        // A restart after the process was killed comes without MyActivity, which otherwise runs init.
        SettingManager.init(this);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Status 5 shows the "confirming" title with empty text and also puts the service in the
        // foreground before the first tick runs.
        showNotification(this, getResources().getString(R.string.confirming), 5);
        int time = 0;
        try {
            // Interval is stored in minutes; for example a setting of 2 gives 2 * 60000 = 120000
            // ms between ticks.
            time = SettingManager.getInt("interval", 1)*60000;
        } catch (Exception e) {
            onDestroy();
        }
        if(timer == null) {
            timer = new Timer();
        }
        // First run is immediate (delay 0), then it repeats every time ms on the Timer thread, not
        // the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
               switcher();
            }
        }, 0, time);
        // START_STICKY asks the system to recreate the service after its process is killed, which
        // is why onCreate calls SettingManager.init itself.
        return START_STICKY;
    }

    /**
     * Works through the entries in priority order and stops at the first one that is already
     * connected or that it connects to. Each tick either returns early on success or ends with an
     * "out of range" or "no target" notification.
     */
    public void switcher() {
        Boolean conFlag = false;
        String bssid;
        String outOfRange ;
        String keyStr = SettingManager.getString("addKey", "");

        // An empty list means nothing to manage, so only the "no target" notification (status 4)
        // is shown, once.
        if(!keyStr.equals("")){
            // Each comma-separated entry has one wrapping character at each end and holds
            // ssid@@type, where type "0", "1" or "2" stands for a WPA/WPA2, WEP or open network.
            String[] key = SettingManager.getString("addKey","").split(",");
            manager = (WifiManager) getSystemService(WIFI_SERVICE);
            // getScanResults returns the latest cached results; the scan started here may not
            // finish before they are read.
            manager.startScan();
            sResult = manager.getScanResults();

            if (sResult != null) {
                WifiInfo info = manager.getConnectionInfo();
                // Reset for every tick, so the status-3 marking depends only on entries earlier in
                // the same pass.
                skipFlag = false;
                result = manager.getConfiguredNetworks();

                for (int j = 0; j < key.length; j++) {
                    // Stops before the next entry once this pass has confirmed a connection with
                    // an IP.
                    if (conFlag) {
                        manager = null;
                        sResult = null;
                        result = null;
                        config = null;
                        return;
                    }

                    // For example, a wrapped entry holding Home@@0 gives ssid "Home" and keyStr
                    // "0"; keyStr is reused from here on as the entry's type.
                    String[] keyStrSp = key[j].substring(1, key[j].length() - 1).split("@@");
                    String ssid = keyStrSp[0];
                    keyStr = keyStrSp[1];
                    int netId = -1;

                    // getSSID returns the name in double quotes, so the quotes are removed before
                    // comparing with the stored plain SSID.
                    if (info.getSSID().replace("\"", "").equals(ssid)) { //接続中ネットワーク確認
                        // Finds the saved configuration whose quoted SSID and security type both
                        // match the entry; netId stays -1 if none does.
                        for (int l = 0; l < result.size(); l++) {
                            config = result.get(l);
                            if (config.SSID.equals("\"" + ssid + "\"")) {
                                // KeyMgmt.WPA_PSK maps to type "0". A config with no auth
                                // algorithms maps to "2", and any other maps to "1".
                                if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                                    if (keyStr.equals("0")) {
                                        netId = result.get(l).networkId;
                                        break;
                                    }
                                } else if (config.allowedAuthAlgorithms.length() == 0) {
                                    if (keyStr.equals("2")) {
                                        netId = result.get(l).networkId;
                                        break;
                                    }
                                } else if (keyStr.equals("1")) {
                                    netId = result.get(l).networkId;
                                    break;
                                }
                            }
                        }
                        // Already on this entry: only the notification is updated. Status 2 means
                        // no IP yet, and 1 or 3 means an IP is assigned.
                        if (info.getNetworkId() == netId) {
                            // The stored value for ssid@@type is comma-separated, and its first
                            // field is the display name shown in the notification.
                            String name = SettingManager.getString(ssid + "@@" + keyStr, "").split(",")[0];
                            int status = 2;
                            if (info.getIpAddress() != 0) {
                                if (skipFlag) {
                                    status = 3;
                                } else {
                                    status = 1;
                                }
                            }
                            // Reposting only when the name or the status changes keeps each tick
                            // from rebuilding the same foreground notification.
                            if (!apName.equals(name) || (apName.equals(name) &&
                                    (currentStatus != status))) {
                                showNotification(this, name, status);
                            }
                            // Drops this tick's references; the next tick fetches all of them
                            // again.
                            manager = null;
                            sResult = null;
                            result = null;
                            config = null;
                            return;
                        }
                    }

                    // Not on this entry yet, so look for it among the scan results with the same
                    // SSID.
                    for (int k = 0; k < sResult.size(); k++) {
                        ScanResult sr = sResult.get(k);

                        if (sr.SSID.equals(ssid)) {
                            String capabilities = sr.capabilities;
                            bssid = info.getBSSID();

                            // Security from the scan string must agree with the stored type:
                            // "WPA-" or "WPA2-" matches 0, "WEP" matches 1, and neither matches 2.
                            if(((capabilities.contains("WPA-") || capabilities.contains("WPA2-")) && keyStr.equals("0")) ||
                                    (capabilities.contains("WEP") && keyStr.equals("1")) ||
                                    (!capabilities.contains("WPA-") && !capabilities.contains("WPA2-") && !capabilities.contains("WEP") && keyStr.equals("2"))) {

                                // The current link's BSSID matches this scan result, so the phone
                                // is already on this access point.
                                if (bssid != null && bssid.equals(sr.BSSID)) { //コネクション確認
                                    String name = SettingManager.getString(ssid + "@@" + keyStr, "").split(",")[0];
                                    int status = 2;
                                    if (info.getIpAddress() != 0) {
                                        if (skipFlag) {
                                            status = 3;
                                        } else {
                                            status = 1;
                                        }
                                        // Having an IP on this entry clears any earlier failure
                                        // mark, so it can be tried again later.
                                        errList.remove(ssid + "@@" + keyStr);
                                        conFlag = true;
                                    }
                                    if (!apName.equals(name) || (apName.equals(name) &&
                                            (currentStatus != status))) {
                                        showNotification(this, name, status);
                                    }
                                } else if (errList.indexOf(ssid + "@@" + keyStr) == -1) { //ネットワークID探索
                                    netId = -1;
                                    for (int l = 0; l < result.size(); l++) {
                                        config = result.get(l);
                                        if (config.SSID.equals("\"" + ssid + "\"")) {
                                            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                                                if (keyStr.equals("0")) {
                                                    netId = result.get(l).networkId;
                                                    break;
                                                }
                                            } else if (config.allowedAuthAlgorithms.length() == 0) {
                                                if (keyStr.equals("2")) {
                                                    netId = result.get(l).networkId;
                                                    break;
                                                }
                                            } else {
                                                if (keyStr.equals("1")) {
                                                    netId = result.get(l).networkId;
                                                    break;
                                                }
                                            }

                                        }
                                    }
                                    if (netId != -1) { //ネットワークに接続
                                        // With a live IP, the current network is enabled again
                                        // without disabling others before the switch.
                                        if (info.getIpAddress() != 0) {
                                            manager.enableNetwork(info.getNetworkId(), false);
                                        }
                                        // Enabling with disableOthers=true makes the system try
                                        // netId alone; the loop further down enables the others
                                        // again afterwards.
                                        manager.enableNetwork(netId, true);
                                        WifiInfo newInfo = manager.getConnectionInfo();
                                        // Polls once a second on the Timer thread. It stops when
                                        // the phone is on netId with an IP, returns without a
                                        // notification, after the loop below, once the SSID with
                                        // matching security drops out of the scan results, and
                                        // stops when the supplicant turns INACTIVE or after 30 polls.
                                        int wait = 0;
                                        Boolean lost = false;
                                        while(true){
                                            if(newInfo.getNetworkId() == netId &&
                                                    newInfo.getIpAddress() != 0){
                                                break;
                                            }else if(!newInfo.getSupplicantState().
                                                    name().equals("INACTIVE") && wait++ < 30){
                                                Boolean flag = false;
                                                // The loop reads the cached scan results each second
                                                // to check that the target is still visible with the
                                                // same security type.
                                                List<ScanResult> chkList = manager.getScanResults();
                                                for (int i1 = 0; i1 < chkList.size(); i1++) {
                                                    if (chkList.get(i1).SSID.equals(ssid)) {
                                                        String chkCapabilities = chkList.get(i1).capabilities;
                                                        if (((chkCapabilities.contains("WPA-") || chkCapabilities.contains("WPA2-")) && keyStr.equals("0")) ||
                                                                (chkCapabilities.contains("WEP") && keyStr.equals("1")) ||
                                                                (!chkCapabilities.contains("WPA-") && !chkCapabilities.contains("WPA2-") && !chkCapabilities.contains("WEP") && keyStr.equals("2"))) {
                                                            flag = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if(flag){
                                                    try {
                                                        // A sleep of one second between polls blocks the
                                                        // Timer thread for up to about 30 seconds.
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    newInfo = manager.getConnectionInfo();
                                                }else{
                                                    lost = true;
                                                    break;
                                                }
                                            }else{
                                                // An INACTIVE supplicant or a wait that ran out, while
                                                // still on netId or with no SSID, counts as a
                                                // failure. The entry goes into errList and is
                                                // skipped on later ticks until it connects.
                                                if(newInfo.getNetworkId() == netId ||
                                                        newInfo.getSSID().equals("")) {
                                                    errList.add(ssid + "@@" + keyStr);
                                                }
                                                break;
                                            }
                                        }
                                        // Undoes the disableOthers of the enableNetwork call above
                                        // by enabling every other saved network without changing
                                        // the current choice.
                                        for (int p = 0; p < result.size(); p++) {
                                            config = result.get(p);
                                            if (config.networkId != netId) {
                                                manager.enableNetwork(config.networkId, false);
                                            }
                                        }
                                        // Target dropped out of the scan results during the wait:
                                        // the tick ends without a notification and without
                                        // touching conFlag.
                                        if (lost) {
                                            return;
                                        }
                                        String name = SettingManager.getString(ssid + "@@" + keyStr, "").split(",")[0];
                                        // The WifiInfo from the last poll decides the result; no
                                        // IP means failure, shown as status 2, and the search goes
                                        // on with the remaining results and entries.
                                        if (newInfo.getIpAddress() != 0) {
                                            if (!skipFlag) {
                                                showNotification(this, name, 1);
                                            } else {
                                                showNotification(this, name, 3);
                                            }
                                            conFlag = true;
                                        } else {
                                            showNotification(this, name, 2);
                                            skipFlag = true;
                                        }
                                    }
                                } else {
                                    // Skipped entries count as failures, so a later success in
                                    // this tick is shown with status 3.
                                    skipFlag = true;
                                }
                                // A confirmed connection ends the tick here; otherwise the next
                                // scan result or entry is tried.
                                if (conFlag) {
                                    manager = null;
                                    sResult = null;
                                    result = null;
                                    config = null;
                                    return;
                                }
                            }
                        }
                    }

                }
                // Nothing in the list is connected at the end of this pass.
                outOfRange = getResources().getString(R.string.out_of_range);
                if(!apName.equals(outOfRange)) {
                    // The notice is suppressed only when the status is 2 and skipFlag is set, so a
                    // failure shown in this tick stays visible.
                    if(currentStatus != 2 ||
                            (currentStatus == 2 && !skipFlag)) {
                        showNotification(this, outOfRange, 0);
                    }
                }
                manager = null;
                sResult = null;
                result = null;
                config = null;
            }else{
                // With no scan results, the out-of-range notice is shown, and only once.
                outOfRange = getResources().getString(R.string.out_of_range);
                if(!apName.equals(outOfRange)) {
                    showNotification(this, outOfRange, 0);
                }
                manager = null;
                sResult = null;
                result = null;
                config = null;
            }
        }else{
            if(!apName.equals("--")) {
                showNotification(this, "--", 4);
                apName = "--";
            }
        }
    }

    /**
     * Clearing the timer lets a later onStartCommand create a new one; stopNotification removes
     * the foreground notification.
     */
    public void onDestroy() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        stopNotification();
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Status codes: 0 not found, 1 connected, 2 failed (the default text), 3 connected with an
     * error subtext, 4 no target, 5 empty text. The name and status are saved first, so switcher's
     * change checks compare against what is on screen.
     */
    private void showNotification(Context context, String ap, int status){
        apName = ap;
        currentStatus = status;
        notificationIntent = new Intent(context,MyActivity.class);
        // Request code 0 and flags 0 produce a PendingIntent that opens MyActivity when the
        // notification is tapped.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        String action = getResources().getString(R.string.failed);
        String subAction = "";
        if(status == 0){
            action = getResources().getString(R.string.not_found);
        }else if(status == 1){
            action = getResources().getString(R.string.connected);
        }else if(status == 3){
            action = getResources().getString(R.string.connected);
            subAction = getResources().getString(R.string.error);
        }else if(status == 4){
            action = getResources().getString(R.string.noTarget);
        }else if(status == 5){
            action = "";
        }
        if(status != 3) {
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setTicker(getResources().getString(R.string.start))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle("AP :  " + ap)
                    .setContentText(action)
                    .setContentIntent(contentIntent)
                    .build();
        }else{
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setTicker(getResources().getString(R.string.start))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle("AP : " + ap)
                    .setContentText(action)
                    .setContentIntent(contentIntent)
                    .setSubText(subAction)
                    .build();
        }
        // Assigning replaces any flags the builder set, so only FLAG_ONGOING_EVENT remains.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // Reusing notification id 1 replaces the previous notification instead of adding a new
        // one.
        startForeground(1,notification);
        updateIntent.putExtra("","");
        // Receivers registered for the "update" action can refresh their display after each
        // change.
        updateIntent.setAction("update");
        getBaseContext().sendBroadcast(updateIntent);
    }

    private void stopNotification() {
        stopForeground(true);
    }

}
