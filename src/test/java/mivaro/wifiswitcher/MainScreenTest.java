/*
 * Checks the main screen: its two tabs, the monitoring switch, the interval and help menu items
 * and the order of ad calls. serviceRunning makes the shadow ActivityManager report SwitchService
 * as running, which is how these tests put the activity in its monitoring state. chooseFromMenu
 * builds the options menu into a RoboMenu, selects one item and returns the dialog shown.
 */
package mivaro.wifiswitcher;

import static mivaro.wifiswitcher.MonitorTest.launch;
import static mivaro.wifiswitcher.MonitorTest.selectTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), SwitchService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the running-services list, so every later query in the test sees the service as
        // running.
        shadowOf(manager).setServices(Collections.singletonList(info));
    }

    private static AlertDialog chooseFromMenu(MyActivity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        // onCreateOptionsMenu must run first, since findItem looks only among the items it added.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
        Radio.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tabsShowMonitorAndHistoryPages() {
        MyActivity activity = launch();
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals("Monitor,History", bar.getTabAt(0).getText() + "," + bar.getTabAt(1).getText());
        // A detached tab's view leaves the hierarchy, so findViewById on the activity finds only
        // the selected tab's list.
        assertTrue(activity.findViewById(R.id.lvAdded).isShown());
        assertNull(activity.findViewById(R.id.lvHistory));

        selectTab(activity, 1);
        // Each page's fragment is reached by its tag, history or added.
        assertTrue(activity.getFragmentManager().findFragmentByTag("history").getView().findViewById(R.id.lvHistory).isShown());
        assertNull(activity.findViewById(R.id.lvAdded));

        selectTab(activity, 0);
        assertTrue(activity.getFragmentManager().findFragmentByTag("added").getView().findViewById(R.id.lvAdded).isShown());
        assertNull(activity.findViewById(R.id.lvHistory));
    }

    @Test
    public void switchStartsAndStopsServiceAndShowsItRunning() {
        Switch status = launch().findViewById(R.id.swtStatus);
        assertFalse(status.isChecked());
        // Each click alternately asks to start and to stop SwitchService, read back from the
        // shadow application's queues.
        status.performClick();
        assertEquals(SwitchService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        status.performClick();
        assertEquals(SwitchService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        serviceRunning();
        // A fresh activity that sees the service running starts with the switch on and starts
        // nothing. The earlier start was already taken from the queue, so the null means no new
        // one.
        assertTrue(((Switch) launch().findViewById(R.id.swtStatus)).isChecked());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void intervalIsSavedWithoutToastWhileMonitoringIsOff() {
        MyActivity activity = launch();
        AlertDialog dialog = chooseFromMenu(activity, R.id.action_interval);
        assertEquals(Arrays.asList("1 min", "3 min", "5 min", "10 min", "30 min", "60 min"),
                Arrays.asList(shadowOf(dialog).getItems()));
        // With no stored interval, the first item, 1 min, is checked.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(2);
        // Item 2 is 5 min; the stored value is the minutes, 5, not the index 2.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Radio.idle();
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("interval", 0));
        // No toast while the service is not running.
        assertNull(ShadowToast.getLatestToast());

        // 2 is not one of the listed minutes; pressing OK without picking an item must leave it
        // stored unchanged.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("interval", 2).commit();
        chooseFromMenu(activity, R.id.action_interval).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Radio.idle();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("interval", 0));
    }

    @Test
    public void intervalSetOnHistoryTabAsksForRestartWhileMonitoring() {
        MyActivity activity = launch();
        serviceRunning();
        selectTab(activity, 1);
        AlertDialog dialog = chooseFromMenu(activity, R.id.action_interval);
        // Item 3 is 10 min. With the service reported running, the save is followed by the restart
        // toast, also when chosen from the History tab.
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Radio.idle();
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(activity).getInt("interval", 0));
        assertEquals(activity.getString(R.string.restart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsHelpTextWithOk() {
        MyActivity activity = launch();
        AlertDialog dialog = chooseFromMenu(activity, R.id.action_help);
        // The help text is the dialog's whole view, a single TextView.
        assertEquals(activity.getString(R.string.help), ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Radio.idle();
        // OK only dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bannersFollowTheirPagesAndInterstitialShowsOnEveryOtherBack() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity activity = controller.get();
        selectTab(activity, 1);
        // Pausing and resuming the activity must pause and resume the current banner.
        controller.pause().resume();
        for (int i = 0; i < 2; i++) {
            // Two back presses, each as down and up; the expected log holds a single interstitial
            // show for both.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        List<String> ads = new ArrayList<>();
        // Collects every message logged under the Ads tag, so the assertion checks the complete
        // order. It runs: load and resume for the first banner, pause and destroy when the History
        // tab replaces it, then load and resume for the new one. The pause and resume of the
        // activity follow.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            ads.add(item.msg);
        }
        assertEquals(Arrays.asList("banner loadAd", "banner resume", "banner pause", "banner destroy",
                "banner loadAd", "banner resume", "banner pause", "banner resume", "interstitial show"), ads);
    }
}
