/*
 * Drives the Wi-Fi state the app reads in tests and seeds the preferences that hold monitored
 * entries. DeviceWifi changes two ShadowWifiManager behaviours to match a device. The static
 * helpers set the scan list, save configurations and set the association. They also write entries
 * in the format the app's dialogs produce, and idle advances the main looper.
 */
package mivaro.wifiswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: plays the Wi-Fi radio through the shadow WifiManager and seeds monitored entries. */
final class Radio {

    /** Plays a device's WifiManager (named in robolectric.properties). */
    @Implements(WifiManager.class)
    public static class DeviceWifi extends ShadowWifiManager {
        /** As on a device, each call hands out a new list. */
        @Implementation
        protected List<ScanResult> getScanResults() {
            List<ScanResult> results = super.getScanResults();
            // A null from the shadow stays null rather than becoming an empty list.
            return results == null ? null : new ArrayList<>(results);
        }

        /** As on a device, enabling a network with disableOthers disables every other one. */
        @Implementation
        protected boolean enableNetwork(int netId, boolean disableOthers) {
            if (disableOthers) {
                // Every configured network, the target included, is disabled first; the call to
                // super then enables the target again.
                for (WifiConfiguration config : getConfiguredNetworks()) {
                    disableNetwork(config.networkId);
                }
            }
            return super.enableNetwork(netId, disableOthers);
        }
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static ScanResult ap(String ssid, String bssid, String capabilities, int level) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2412);
    }

    static void inRange(ScanResult... results) {
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
    }

    /** Saves a configuration of type 0 WPA, 1 WEP or 2 open, and gives its network id. */
    static int save(String ssid, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // Configured SSIDs are stored wrapped in double quotes, as WifiConfiguration uses for text
        // SSIDs.
        config.SSID = "\"" + ssid + "\"";
        // Type 0 sets WPA_PSK. Types 1 and 2 both use NONE, and type 1 adds SHARED authentication.
        if (type == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (type == 1) {
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }
        return wifi().addNetwork(config);
    }

    /** The device's association; an IP address is given for COMPLETED only. */
    static void associate(int networkId, String ssid, String bssid, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setNetworkId(networkId);
        shadow.setSSID(ssid);
        shadow.setBSSID(bssid);
        shadow.setSupplicantState(state);
        // Only COMPLETED gets the loopback address, so other states such as FOUR_WAY_HANDSHAKE
        // look associated but have no address.
        if (state == SupplicantState.COMPLETED) {
            shadow.setInetAddress(InetAddress.getLoopbackAddress());
        }
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** Stores a monitored entry as the app's dialogs do. */
    static void monitor(String name, String ssid, String type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Example: monitor(Home net, Home, 0) writes Home net,Home,0 under Home@@0. It appends
        // "Home@@0" to addKey, comma-separated after any earlier keys, and addCount rises by one
        // each call.
        String key = ssid + "@@" + type;
        String addKey = prefs.getString("addKey", "");
        // commit writes synchronously, so the entries are in place before the activity is
        // launched.
        prefs.edit().putInt("addCount", prefs.getInt("addCount", 0) + 1)
                .putString("addKey", (addKey.isEmpty() ? "" : addKey + ",") + "\"" + key + "\"")
                .putString(key, name + "," + ssid + "," + type).commit();
    }

    static String setting(String key) {
        // null means the key is absent, as after a delete.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** Runs the main looper through a frame, so that lists lay out their rows. */
    static void idle() {
        // Advancing 100 ms of looper time also runs tasks that fall due within that span, not only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Radio() {
    }
}
