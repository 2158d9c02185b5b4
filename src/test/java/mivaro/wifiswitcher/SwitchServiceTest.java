/*
 * Checks SwitchService's single check, switcher, which picks a monitored network in range, enables
 * it and waits for the outcome. It reports each stage in a foreground notification. switcher
 * blocks while it waits, so tick runs it on its own thread and lets the test thread play the radio
 * meanwhile. await polls for the service's enableNetwork call before the association or scan is
 * changed. Results are read from the last foreground notification and the last enableNetwork call.
 */
package mivaro.wifiswitcher;

import static mivaro.wifiswitcher.MonitorTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.util.Pair;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SwitchServiceTest {

    /** The notification shown, as title / text. */
    private static String shown(SwitchService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Title and text are joined with " / "; null means no foreground notification has been
        // shown.
        return n == null ? null : shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText();
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 20 ms and fails after 500 tries, about ten seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One check on its own thread, as the service's Timer runs it; radio plays the Wi-Fi meanwhile. */
    private static void tick(SwitchService service, Runnable radio) throws InterruptedException {
        Thread thread = new Thread(service::switcher);
        // A daemon thread, so a check that never ends does not keep the JVM alive after the
        // assertion below fails.
        thread.setDaemon(true);
        thread.start();
        radio.run();
        thread.join(40000);
        assertFalse("the check did not end", thread.isAlive());
    }

    private static Pair<Integer, Boolean> enabled() {
        // The last enableNetwork call as network id and disableOthers, or null when none was made.
        return shadowOf(Radio.wifi()).getLastEnabledNetwork();
    }

    @Test
    public void switchStartsServiceThatConnectsFirstEntryInRangeInOrder() throws InterruptedException {
        int home = Radio.save("Home", 0);
        int cafe = Radio.save("Cafe", 2);
        Radio.inRange(Radio.ap("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -40), Radio.ap("Cafe", "cc:cc", "[ESS]", -80));
        Radio.monitor("Corner cafe", "Cafe", "2");
        Radio.monitor("Home", "Home", "0");
        ((Switch) launch().findViewById(R.id.swtStatus)).performClick();
        // Clicking the switch only queues the start intent; the service is built from it and
        // started by hand.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<SwitchService> controller = Robolectric.buildService(SwitchService.class, start).create().startCommand(0, 1);
        SwitchService service = controller.get();

        await(() -> enabled() != null);
        // Cafe is enabled with others disabled although Home is stronger: the first monitored
        // entry in range wins, and Corner cafe was monitored first.
        assertEquals(Pair.create(cafe, true), enabled());
        // While waiting, the title carries the Checking text and the text is empty.
        assertEquals("AP :  Checking… / ", shown(service));
        Notification checking = shadowOf(service).getLastForegroundNotification();
        assertTrue((checking.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MyActivity.class.getName(),
                shadowOf(checking.contentIntent).getSavedIntent().getComponent().getClassName());

        // Completing the association with an address ends the wait.
        Radio.associate(cafe, "Cafe", "cc:cc", SupplicantState.COMPLETED);
        await(() -> shown(service).equals("AP :  Corner cafe / Connected"));
        // Home, disabled through disableOthers, is enabled again after success.
        assertTrue(shadowOf(Radio.wifi()).isNetworkEnabled(home));
        // Two update broadcasts are expected over the whole check.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "update".equals(intent.getAction())).count());

        // Destroying the service must leave the foreground and remove the notification.
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void alreadyConnectedShowsConnectedWithoutSwitching() throws InterruptedException {
        launch();
        Radio.inRange(Radio.ap("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -40));
        Radio.associate(Radio.save("Home", 0), "Home", "aa:aa", SupplicantState.COMPLETED);
        Radio.monitor("My home", "Home", "0");
        SwitchService service = Robolectric.buildService(SwitchService.class).create().get();
        tick(service, () -> { });
        assertEquals("AP :  My home / Connected", shown(service));
        // No enableNetwork call is made when the association is already a monitored network.
        assertNull(enabled());
    }

    @Test
    public void failedEntryIsSkippedOnLaterTicks() throws InterruptedException {
        launch();
        int home = Radio.save("Home", 0);
        int cafe = Radio.save("Cafe", 2);
        Radio.monitor("Home", "Home", "0");
        Radio.monitor("Cafe", "Cafe", "2");
        Radio.inRange(Radio.ap("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -40));
        SwitchService service = Robolectric.buildService(SwitchService.class).create().get();
        tick(service, () -> {
            await(() -> enabled() != null);
            // INACTIVE after the enable counts as a failed connection.
            Radio.associate(home, "Home", "aa:aa", SupplicantState.INACTIVE);
        });
        assertEquals("AP :  Home / Connection failed", shown(service));

        Radio.inRange(Radio.ap("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -40), Radio.ap("Cafe", "cc:cc", "[ESS]", -80));
        // On the next tick Cafe is the association; the notification shows it connected, with the
        // error text as sub text.
        Radio.associate(cafe, "Cafe", "cc:cc", SupplicantState.COMPLETED);
        tick(service, () -> { });
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("AP : Cafe / Connected", shown(service));
        assertEquals(service.getString(R.string.error), n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    @Test
    public void waitEndsWhenTargetLeavesRangeOrNeverGetsAnAddress() throws InterruptedException {
        launch();
        int home = Radio.save("Home", 0);
        int cafe = Radio.save("Cafe", 2);
        Radio.monitor("Home", "Home", "0");
        Radio.inRange(Radio.ap("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -40));
        SwitchService service = Robolectric.buildService(SwitchService.class).create().get();
        tick(service, () -> {
            await(() -> enabled() != null);
            // Removing the target from the scan during the wait ends it. The other networks are
            // enabled again and no notification is shown.
            Radio.inRange();
        });
        assertTrue(shadowOf(Radio.wifi()).isNetworkEnabled(cafe));
        assertNull(shown(service));

        Radio.inRange(Radio.ap("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -40));
        tick(service, () -> {
            // Cafe being disabled shows Home has been enabled with others off, so the association
            // can change now.
            await(() -> !shadowOf(Radio.wifi()).isNetworkEnabled(cafe));
            // As with a wrong key: associated without an address, and the supplicant never turns INACTIVE.
            Radio.associate(home, "Home", "aa:aa", SupplicantState.FOUR_WAY_HANDSHAKE);
        });
        assertEquals("AP :  Home / Connection failed", shown(service));
        // After the failure Cafe is enabled again.
        assertTrue(shadowOf(Radio.wifi()).isNetworkEnabled(cafe));
    }

    @Test
    public void reportsNoTargetThenOutOfRange() throws InterruptedException {
        // As when the system restarts the service in a new process, without MyActivity.
        ReflectionHelpers.setStaticField(SettingManager.class, "sharedPref", null);
        // With the static preferences cleared, the service must find its settings on its own.
        SwitchService service = Robolectric.buildService(SwitchService.class).create().get();
        tick(service, () -> { });
        // No entries at all give the -- title.
        assertEquals("AP :  -- / No network is monitored", shown(service));

        Radio.monitor("Home", "Home", "0");
        // An entry exists, but only an unrelated network is in range.
        Radio.inRange(Radio.ap("Other", "oo:oo", "[ESS]", -40));
        tick(service, () -> { });
        assertEquals("AP :  Out of range / No monitored network found", shown(service));
    }
}
