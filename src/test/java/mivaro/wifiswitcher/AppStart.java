/*
 * Serves as a runnable entry point rather than a check. main runs the single test through
 * JUnitCore. The test builds the activity and runs the main looper's pending work. It then prints
 * the title, each action bar tab with the selected one marked, and the visible view tree under the
 * content area. Switches print with their state, text views with their text on one line, and lists
 * with their row count before their indented rows.
 */
package mivaro.wifiswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MyActivity under Robolectric as Android would, to the resumed state, and
 * prints what the screen shows. Run with mvn -q test-compile exec:exec.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed, so a script can act on the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Fragment transactions are committed asynchronously, so work posted during setup may
        // still be queued; idling runs it so the printed tree is complete.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = activity.getActionBar();
        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < bar.getTabCount(); i++) {
            ActionBar.Tab tab = bar.getTabAt(i);
            System.out.println("Tab: " + tab.getText() + (tab == bar.getSelectedTab() ? " (selected)" : ""));
        }
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is a TextView, so it must be tested first or switches would print only
        // their text.
        if (view instanceof CompoundButton) {
            System.out.println(indent + name(view) + ": " + (((CompoundButton) view).isChecked() ? "on" : "off"));
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (view instanceof AdapterView) {
                System.out.println(indent + name(view) + ": " + ((AdapterView<?>) view).getCount() + " rows");
                indent += "  ";
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static String name(View view) {
        // getResourceEntryName throws for a view without an id, so only views that have one may
        // reach here.
        return view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId());
    }
}
