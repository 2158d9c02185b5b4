/*
 * Checks the Monitor tab's list of monitored networks and holds the UI helpers the other test
 * classes import. Each helper that acts on the UI ends with Radio.idle, so layout and posted work
 * finish before the next step. rows and labels read the laid-out row views back as text, so a test
 * sees only what is drawn. Tests seed entries with Radio.monitor, set the scan and association,
 * then drive taps, dialogs, drags and recreations.
 */
package mivaro.wifiswitcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.SupplicantState;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    static MyActivity launch() {
        // setup() takes the activity to resumed; idling afterwards lets lists lay out their rows
        // before tests read them.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        Radio.idle();
        return activity;
    }

    static void selectTab(MyActivity activity, int index) {
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(index));
        Radio.idle();
    }

    /** Taps a row, or picks an item of the dialog shown, and gives the dialog shown then. */
    static AlertDialog tapRow(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        Radio.idle();
        // The latest dialog is the last one shown, which is still an earlier one when the action
        // opens none.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static AlertDialog pick(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        Radio.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void typeName(AlertDialog nameDialog, String name, int button) {
        ((EditText) nameDialog.findViewById(R.id.etName)).setText(name);
        // The name is typed before the button is clicked; the button decides whether it is kept,
        // as the rename test shows with BUTTON_NEGATIVE.
        nameDialog.getButton(button).performClick();
        Radio.idle();
    }

    /** Each row as label|sub text|signal icon|key|monitored|connected. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // Only child views are read, that is the rows laid out on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView item = row.findViewById(R.id.tvItem);
            ImageView dbm = row.findViewById(R.id.ivDbm);
            // A hidden signal icon prints -, a hidden key prints open, and the connected field
            // rests only on the label's text colour differing from black.
            out.append(item.getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.tvSubItem)).getText().toString().replace("\n", "/")).append('|')
                    .append(dbm.getVisibility() == View.VISIBLE ? icon(dbm) : "-").append('|')
                    .append(row.findViewById(R.id.ivKey).getVisibility() == View.VISIBLE ? "key" : "open").append('|')
                    .append(row.findViewById(R.id.ivMonitoring).getVisibility() == View.VISIBLE ? "monitored" : "").append('|')
                    .append(item.getCurrentTextColor() == Color.BLACK ? "" : "connected").append('\n');
        }
        return out.toString();
    }

    /** Recreates the activity as a rotation does, and gives its one Monitor list. */
    static ListView rotate(ActivityController<MyActivity> controller) {
        controller.recreate();
        Radio.idle();
        FragmentManager fragments = controller.get().getFragmentManager();
        // Exactly one AddedTabFragment after recreation, which holds only if TabListener reuses
        // the fragment restored under its tag rather than adding another.
        assertEquals(1, fragments.getFragments().stream().filter(f -> f instanceof AddedTabFragment).count());
        return fragments.findFragmentByTag("added").getView().findViewById(R.id.lvAdded);
    }

    static String labels(ListView list) {
        // The regex cuts each line at its first |, since . does not match a newline. For A|x and
        // B|y this gives A,B, and an empty list gives the empty string.
        return rows(list).replaceAll("\\|.*", "").trim().replace('\n', ',');
    }

    static String icon(ImageView view) {
        // The icon's name is read back from the resource id the drawable was created from, such as
        // ic_lv_good.
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void monitorListMatchesScanAndRebuildsOnUpdate() {
        Radio.monitor("Home net", "Home", "0");
        Radio.monitor("Cafe", "Cafe", "2");
        Radio.monitor("Library", "Library", "0");
        // Entries keep the order they were monitored in. Home is connected at -50, and the
        // out-of-range Library shows its stored type as WPA/WPA2 with no icon.
        Radio.inRange(Radio.ap("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -50), Radio.ap("Cafe", "cc:cc", "[ESS]", -80));
        Radio.associate(Radio.save("Home", 0), "Home", "aa:aa", SupplicantState.COMPLETED);
        MyActivity activity = launch();
        ListView list = activity.findViewById(R.id.lvAdded);
        assertEquals("Home net|SSID : Home/Encryption : WPA2|ic_lv_excellent|key||connected\n"
                + "Cafe|SSID : Cafe/Encryption : None|ic_lv_fair|open||\n"
                + "Library|SSID : Library/Encryption : WPA/WPA2|-|key||\n", rows(list));

        Radio.inRange(Radio.ap("Library", "ll:ll", "[WPA-PSK-TKIP][ESS]", -90));
        // The update broadcast makes the list rebuild. Library, now at -90 with TKIP only, shows
        // as WPA with the poor icon and stays third.
        activity.sendBroadcast(new Intent("update"));
        Radio.idle();
        assertEquals("Library|SSID : Library/Encryption : WPA|ic_lv_poor|key||", rows(list).split("\n")[2]);
    }

    @Test
    public void scanCountsOnlyWhenSecurityMatchesStoredType() {
        Radio.monitor("Office", "Office", "1");
        Radio.monitor("Lab", "Lab", "0");
        Radio.monitor("Guest", "Guest", "2");
        // Lab is stored as WPA but scanned open, and Guest is stored open but scanned as WPA2.
        // Neither counts as in range, so both keep their stored encryption and show no icon, while
        // Office matches as WEP.
        Radio.inRange(Radio.ap("Office", "oo:oo", "[WEP][ESS]", -70), Radio.ap("Lab", "ll:ll", "[ESS]", -40),
                Radio.ap("Guest", "gg:gg", "[WPA2-PSK-CCMP][ESS]", -40));
        ListView list = launch().findViewById(R.id.lvAdded);
        assertEquals("Office|SSID : Office/Encryption : WEP|ic_lv_good|key||\n"
                + "Lab|SSID : Lab/Encryption : WPA/WPA2|-|key||\n"
                + "Guest|SSID : Guest/Encryption : None|-|open||\n", rows(list));
    }

    @Test
    public void emptyScanListsEntriesAsOutOfRange() {
        Radio.monitor("Home", "Home", "0");
        Radio.inRange();
        ListView list = launch().findViewById(R.id.lvAdded);
        // With nothing in the scan the entry still shows, with its stored type and no icon.
        assertEquals("Home|SSID : Home/Encryption : WPA/WPA2|-|key||\n", rows(list));
    }

    @Test
    public void dragSavesNewPriorityOrder() {
        Radio.monitor("A", "A", "0");
        Radio.monitor("B", "B", "1");
        Radio.monitor("C", "C", "2");
        ListView list = launch().findViewById(R.id.lvAdded);
        float x = list.getWidth() / 2f;
        // 5 px below a row's top lands inside that row, so the touches hit rows 0 and 2.
        float yA = list.getChildAt(0).getTop() + 5;
        float yC = list.getChildAt(2).getTop() + 5;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, yA, 0));
        // Holding the down event for a second of looper time passes the long-press timeout, which
        // starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, yC, 0));
        Radio.idle();
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, yC, 0));
        Radio.idle();
        // A moved from first to last, and the saved key order follows the new list order.
        assertEquals("B,C,A", labels(list));
        assertEquals("\"B@@1\",\"C@@2\",\"A@@0\"", Radio.setting("addKey"));
    }

    @Test
    public void rowActionsRenameAndDeleteNetworkAddedThroughHistory() {
        Radio.save("Home", 0);
        Radio.inRange(Radio.ap("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -50));
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity activity = controller.get();
        selectTab(activity, 1);
        // Picking item 1, Monitor by SSID, on the History row adds Home under its SSID, so the
        // entry was added through History.
        pick(tapRow(activity.findViewById(R.id.lvHistory), 0), 1);
        selectTab(activity, 0);
        ListView list = activity.findViewById(R.id.lvAdded);

        AlertDialog actions = tapRow(list, 0);
        assertEquals(Arrays.asList("Change name", "Stop monitoring"), Arrays.asList(shadowOf(actions).getItems()));
        pick(actions, 0);
        // Recreated while the name dialog is open; the dialog shown after recreation must still
        // save to the new list.
        list = rotate(controller);
        typeName((AlertDialog) ShadowDialog.getLatestDialog(), "My home", AlertDialog.BUTTON_POSITIVE);
        // A second rename typed as Other but cancelled with the negative button leaves My home.
        typeName(pick(tapRow(list, 0), 0), "Other", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("My home", labels(list));
        assertEquals("\"Home@@0\"", Radio.setting("addKey"));
        // Renaming changes only the stored name; the key in addKey stays Home@@0.
        assertEquals("My home,Home,0", Radio.setting("Home@@0"));

        tapRow(list, 0);
        // The actions dialog is also kept across a recreation, and picking Stop monitoring from it
        // removes both the key and the entry.
        list = rotate(controller);
        pick((AlertDialog) ShadowDialog.getLatestDialog(), 1);
        assertEquals("", labels(list));
        assertEquals("", Radio.setting("addKey"));
        assertEquals(null, Radio.setting("Home@@0"));
    }

    @Test
    public void deleteRemovesFirstLastAndSoleKeys() {
        Radio.monitor("A", "A", "0");
        Radio.monitor("B", "B", "1");
        Radio.monitor("C", "C", "2");
        ListView list = launch().findViewById(R.id.lvAdded);
        List<String> keys = new ArrayList<>();
        // Item 1 of the actions dialog is Stop monitoring. Deleting row 0, then row 1, then row 0
        // removes first A, then the last key C, then the sole key B.
        for (int row : new int[] {0, 1, 0}) {
            pick(tapRow(list, row), 1);
            keys.add(Radio.setting("addKey"));
        }
        assertEquals(Arrays.asList("\"B@@1\",\"C@@2\"", "\"B@@1\"", ""), keys);
        assertEquals("", labels(list));
    }

    @Test
    public void signalIconFollowsLevel() {
        ArrayList<List<Object>> rows = new ArrayList<>();
        // Only the level varies. The boundaries place -85 in fair and -86 in poor, and a null
        // level hides the icon.
        for (Integer level : new Integer[] {-61, -73, -85, -86, null}) {
            rows.add(Arrays.asList("n", "n", "WPA", true, level, false, false, true));
        }
        MyActivity activity = launch();
        // The adapter is built directly with resource 0 and asked for each view with no recycled
        // view and no parent.
        ListAdapter adapter = new ListAdapter(activity, 0, rows);
        List<String> icons = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ImageView dbm = adapter.getView(i, null, null).findViewById(R.id.ivDbm);
            icons.add(dbm.getVisibility() == View.VISIBLE ? icon(dbm) : "-");
        }
        assertEquals(Arrays.asList("ic_lv_excellent", "ic_lv_good", "ic_lv_fair", "ic_lv_poor", "-"), icons);
    }
}
