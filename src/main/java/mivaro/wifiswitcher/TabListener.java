/*
 * Keeps one fragment per tag across recreations. The constructor picks up a fragment restored
 * under the tag, the first selection creates one only when none exists, and later selections
 * attach and detach that same instance.
 */
package mivaro.wifiswitcher;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Shows a tab's fragment in the activity's content area under the given tag: created on the first
 * selection, attached again on later ones, and detached when another tab is selected.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
    private final Activity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    private Fragment mFragment;

    public TabListener(Activity activity, String tag, Class<T> clz) {
        mActivity = activity;
        mTag = tag;
        mClass = clz;
        // After a recreation, such as a rotation, the fragment is restored under its tag; it is
        // detached until its tab is selected.
        mFragment = activity.getFragmentManager().findFragmentByTag(tag);
        if (mFragment != null && !mFragment.isDetached()) {
            activity.getFragmentManager().beginTransaction().detach(mFragment).commit();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mFragment == null) {
            // Fragment.instantiate builds the class by name; the tag given to add is the one the
            // constructor looks up after a recreation.
            mFragment = Fragment.instantiate(mActivity, mClass.getName());
            ft.add(android.R.id.content, mFragment, mTag);
        } else {
            ft.attach(mFragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mFragment != null) {
            ft.detach(mFragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
