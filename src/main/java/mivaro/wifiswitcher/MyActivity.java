/*
 * Hosts the app's two tabs, loads an interstitial ad, and opens the interval and help dialogs from
 * the options menu. onCreate calls SettingManager.init before the tabs are added, since the
 * fragments and dialogs read and write preferences through it. On Back key releases while an ad is
 * loaded, a stored flag decides whether to show the ad and is flipped each time. The interval
 * dialog writes the chosen interval back to the preferences.
 */
package mivaro.wifiswitcher;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;

public class MyActivity extends Activity {
    InterstitialAd interstitial;
    AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        // Must come before any SettingManager call, including those from the tab fragments and
        // dialogs, because its static preferences stay null until then.
        SettingManager.init(this);
        final ActionBar mActionBar = getActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Each tab's listener gets a tag and the fragment class to show when that tab is selected.
        final ActionBar.Tab tab1 = mActionBar.newTab()
                .setText(R.string.tab_monitor)
                .setTabListener(new TabListener<AddedTabFragment>(this, "added", AddedTabFragment.class));
        mActionBar.addTab(tab1);

        final ActionBar.Tab tab2 = mActionBar.newTab()
                .setText(R.string.tab_history)
                .setTabListener(new TabListener<HistoryTabFragment>(this, "history", HistoryTabFragment.class));
        mActionBar.addTab(tab2);
        // インタースティシャルの作成
        interstitial = new InterstitialAd(getApplication());
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // 広告リクエスト発行
        adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // BackキーでActivityが終了するか判定
        if (keyCode == KeyEvent.KEYCODE_BACK && interstitial.isLoaded()) {
            // The flag alternates on each Back release that has a loaded ad. It defaults to true,
            // so the first such press only sets it false, and the next one shows the ad and sets
            // it back to true. Presses with no loaded ad leave it unchanged.
            if (!SettingManager.getBoolean("showInterstitial", true)) {
                // 前回表示しなかった場合のみインタースティシャルを表示し、フラグを切り替える
                interstitial.show();
                SettingManager.setBoolean("showInterstitial", true);
            } else {
                SettingManager.setBoolean("showInterstitial", false);
            }
        }

        // The key event always goes on to the default handling, whether or not the ad was shown.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // 解放
        interstitial = null;
        adRequest = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_interval) {
            DialogFragment newFragment = new SelectDialogFragment();
            newFragment.show(getFragmentManager(), "select_dialog");

        } else if (id == R.id.action_help) {
            DialogFragment newFragment = new HelpDialogFragment();
            newFragment.show(getFragmentManager(), "help_dialog");
        }

        return super.onOptionsItemSelected(item);
    }




    /**
     * Lets the user pick the interval from the comma-separated interval resource, where each entry
     * is a number followed by the unit string. The stored int plus the unit is looked up to
     * preselect the current entry. Taps update index, and OK strips the unit and stores the
     * number.
     */
    public static class SelectDialogFragment extends DialogFragment {
        /**
         * Position of the chosen entry; -1 means nothing is chosen.
         */
        int index = 0;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] items = getResources().getString(R.string.interval).split(",");
            String interval = SettingManager.getInt("interval", 1) + getResources().getString(R.string.unit);
            // indexOf gives -1 when the stored interval matches no entry. Then no item starts
            // checked, and OK keeps the stored interval until one is chosen.
            index = Arrays.asList(items).indexOf(interval);

            final Context context = this.getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setSingleChoiceItems(items, index, new DialogListener()).setPositiveButton(R.string.btn_ok, new OkListener());
            return builder.create();
        }

        private class OkListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if(index == -1){
                    return;
                }
                final String[] items = getResources().getString(R.string.interval).split(",");
                // An entry of 5 followed by the unit text leaves "5" and is stored as the int 5;
                // anything non-numeric left over makes Integer.valueOf throw
                // NumberFormatException.
                SettingManager.setInt("interval", Integer.valueOf(items[index].replace(getResources().getString(R.string.unit), "")));
                // The restart message appears only while monitoring runs, on either tab.
                if(AddedTabFragment.isServiceRunning(getActivity(), "mivaro.wifiswitcher.SwitchService")){
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.restart), Toast.LENGTH_LONG);
                    toast.show();
                }

            }
        }
        private class DialogListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only records the choice; nothing is stored until OK.
                index = which;
            }
        }
    }

    /**
     * Shows the help layout in a dialog whose OK button has no listener and so only closes it.
     */
    public static class HelpDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.dialog_help, null);
            builder.setView(content);
            builder.setPositiveButton(getResources().getString(R.string.btn_ok), null);
            return builder.create();
        }
    }

}
