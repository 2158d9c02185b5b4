/*
 * Checks the History tab's list of saved Wi-Fi configurations and its row actions. Radio seeds
 * saved networks, the scan and the association, and MonitorTest's helpers launch, switch tabs, tap
 * rows and read rows back. Rows are compared as label|sub text|icon|key|monitored|connected
 * strings.
 */
package mivaro.wifiswitcher;

import static mivaro.wifiswitcher.MonitorTest.launch;
import static mivaro.wifiswitcher.MonitorTest.pick;
import static mivaro.wifiswitcher.MonitorTest.rows;
import static mivaro.wifiswitcher.MonitorTest.labels;
import static mivaro.wifiswitcher.MonitorTest.selectTab;
import static mivaro.wifiswitcher.MonitorTest.tapRow;
import static mivaro.wifiswitcher.MonitorTest.typeName;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.SupplicantState;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void listsConnectedThenInRangeBySignalThenOutOfRange() {
        int home = Radio.save("Home", 0);
        Radio.save("Library", 0);
        Radio.save("Cafe", 2);
        Radio.save("Office", 1);
        // Home is connected, Office and Cafe are in range at -70 and -80, and Library is not in
        // the scan. The expected order is connected, then stronger before weaker, then out of
        // range with no signal icon.
        Radio.inRange(Radio.ap("Cafe", "cc:cc", "[ESS]", -80), Radio.ap("Office", "oo:oo", "[WEP][ESS]", -70),
                Radio.ap("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -50));
        Radio.associate(home, "Home", "aa:aa", SupplicantState.COMPLETED);
        Radio.monitor("Work", "Office", "1");
        MyActivity activity = launch();
        selectTab(activity, 1);
        assertEquals("Home|Encryption : WPA2|ic_lv_excellent|key||connected\n"
                + "Office|Encryption : WEP|ic_lv_good|key|monitored|\n"
                + "Cafe|Encryption : None|ic_lv_fair|open||\n"
                + "Library|Encryption : WPA/WPA2|-|key||\n", rows(activity.findViewById(R.id.lvHistory)));

        // With only Cafe in range, leaving and reselecting the tab rebuilds the list. Cafe now
        // leads, and Home no longer does once it is out of the scan, though it is still the
        // association.
        Radio.inRange(Radio.ap("Cafe", "cc:cc", "[ESS]", -80));
        selectTab(activity, 0);
        selectTab(activity, 1);
        assertEquals("Cafe,Home,Library,Office", labels(activity.findViewById(R.id.lvHistory)));
    }

    @Test
    public void rowActionsAddByNameOrSsidAndDeleteWhenMonitored() {
        Radio.save("Office", 1);
        Radio.save("Cafe", 2);
        Radio.inRange(Radio.ap("Office", "oo:oo", "[WEP][ESS]", -70), Radio.ap("Cafe", "cc:cc", "[ESS]", -80));
        MyActivity activity = launch();
        selectTab(activity, 1);
        ListView list = activity.findViewById(R.id.lvHistory);

        // Row 0 is Office because it is stronger than Cafe.
        AlertDialog actions = tapRow(list, 0);
        assertEquals(Arrays.asList("Monitor by name", "Monitor by SSID"), Arrays.asList(shadowOf(actions).getItems()));
        AlertDialog name = pick(actions, 0);
        assertEquals("Name : Office", ((TextView) name.findViewById(R.id.tvSsid)).getText().toString());
        typeName(name, "Work", AlertDialog.BUTTON_POSITIVE);
        pick(tapRow(list, 1), 1);
        // By name stores the typed name and by SSID the SSID itself, each as name,ssid,type under
        // ssid@@type. addKey lists the keys in the order they were added.
        assertEquals("Work,Office,1", Radio.setting("Office@@1"));
        assertEquals("Cafe,Cafe,2", Radio.setting("Cafe@@2"));
        assertEquals("\"Office@@1\",\"Cafe@@2\"", Radio.setting("addKey"));
        assertEquals("Office|Encryption : WEP|ic_lv_good|key|monitored|", rows(list).split("\n")[0]);

        // A monitored row offers only removal, which drops its key from addKey and its entry from
        // the Monitor tab.
        actions = tapRow(list, 0);
        assertEquals(Arrays.asList("Stop monitoring"), Arrays.asList(shadowOf(actions).getItems()));
        pick(actions, 0);
        assertEquals("\"Cafe@@2\"", Radio.setting("addKey"));
        selectTab(activity, 0);
        assertEquals("Cafe", labels(activity.findViewById(R.id.lvAdded)));
    }
}
