/*
 * Shows the action menu for one network row and carries out the chosen action on the monitored
 * entries kept in SettingManager. The caller sets the row list, the added flag and a target
 * fragment before showing it, and the flag and the row's element 6 decide which actions appear.
 * Renaming passes the row, flag and target on to NameDialogFragment. Adding by SSID and removal
 * write the preferences here and then report RESULT_OK to the target. Each entry sits under a key
 * built from element 1 and a security code, alongside a count and a comma-separated list of quoted
 * keys that must stay in step.
 */
package mivaro.wifiswitcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.List;

public class ListDialogFragment extends DialogFragment {

    /**
     * Read by position: element 0 as the stored name, element 1 as the key part, element 2 as a
     * security label later replaced by a code, and element 6 as a Boolean.
     */
    private List listData;
    private Boolean addedFlag = false;

    public List getListData() {
        return listData;
    }

    public void setListData(List listData) {
        this.listData = listData;
    }

    public Boolean getAddedFlag() {
        return addedFlag;
    }

    public void setAddedFlag(Boolean addedFlag) {
        this.addedFlag = addedFlag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated dialog, for example after a rotation, takes its row back from the saved state.
        if (savedInstanceState != null) {
            setListData((List) savedInstanceState.getSerializable("listData"));
            setAddedFlag(savedInstanceState.getBoolean("addedFlag"));
        }
        CharSequence[] items;
        // onClick switches on the item position, so this order fixes each label's meaning; the
        // history-only list puts its single action at position 0.
        if (this.getAddedFlag()) {
            //監視済みのアイテムだった場合は「変更」「解除」
            items = new CharSequence[]{getResources().getString(R.string.change), getResources().getString(R.string.delete)};
        } else {
            //監視済みのアイテムでなかった場合
            if ((Boolean) this.getListData().get(6)) {
                //履歴にあった場合は「解除」
                items = new CharSequence[]{getResources().getString(R.string.delete)};
            } else {
                //履歴になかった場合は「名前で監視」「SSIDで監視」
                items = new CharSequence[]{getResources().getString(R.string.add_name), getResources().getString(R.string.add_ssid)};
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List data = getListData();
                switch (which) {
                    case 0:
                        if (getAddedFlag()) {
                            //変更のダイアログを表示
                            NameDialogFragment newFragment = new NameDialogFragment();
                            newFragment.setTargetFragment(getTargetFragment(), 0);
                            newFragment.setAddedFlag(getAddedFlag());
                            newFragment.setListData(data);
                            newFragment.show(getFragmentManager(), "name_dialog");
                        } else {
                            if ((Boolean) data.get(6)) {
                                //履歴にあった場合は監視解除
                                removeMonitoring(data);
                                // The caller must have set the target fragment; RESULT_OK lets it
                                // refresh after the removal.
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                            }else{
                                //履歴になかった場合は「名前で監視」
                                NameDialogFragment newFragment = new NameDialogFragment();
                                newFragment.setTargetFragment(getTargetFragment(), 0);
                                newFragment.setAddedFlag(getAddedFlag());
                                newFragment.setListData(data);
                                newFragment.show(getFragmentManager(), "name_dialog");
                            }
                        }
                        break;
                    case 1:
                        if (getAddedFlag()) {
                            //削除処理
                            removeMonitoring(data);

                        } else {
                            //SSIDで監視の処理
                            if (data.get(2).equals("WPA/WPA2") || data.get(2).equals("WPA") || data.get(2).equals("WPA2")) {
                                data.set(2, "0");
                            } else if (data.get(2).equals("WEP")) {
                                data.set(2, "1");
                            } else {
                                data.set(2, "2");
                            }
                            // Element 2 now holds "0" for WPA labels, "1" for WEP and "2"
                            // otherwise. For element 1 Home with a WPA2 label, the key is Home@@0
                            // and the value is name,Home,0. An addKey of "Cafe@@2" becomes
                            // "Cafe@@2","Home@@0", each key quoted, and an empty addKey gets the
                            // quoted key with no comma.
                            int addCount = SettingManager.getInt("addCount", 0) + 1;
                            SettingManager.setInt("addCount", addCount);
                            String addKey = SettingManager.getString("addKey", "");
                            if (addKey.equals("")) {
                                SettingManager.setString("addKey", "\"" + data.get(1) + "@@" + data.get(2) + "\"");
                            } else {
                                SettingManager.setString("addKey", addKey + ",\"" + data.get(1) + "@@" + data.get(2) + "\"");
                            }
                            SettingManager.setString(data.get(1) + "@@" + data.get(2), data.get(0) + "," + data.get(1) + "," + data.get(2));

                        }
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                        break;
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast requires a Serializable row list, such as an ArrayList, or saving state throws
        // ClassCastException.
        outState.putSerializable("listData", (Serializable) listData);
        outState.putBoolean("addedFlag", addedFlag);
    }

    /**
     * Deletes one monitored entry. Element 2 is first turned into the same code used when adding,
     * so the key matches; then the entry is removed, addCount drops by one and the quoted key
     * leaves addKey.
     */
    private void removeMonitoring(List data) {
        if (data.get(2).equals("WPA/WPA2") || data.get(2).equals("WPA") || data.get(2).equals("WPA2")) {
            data.set(2, "0");
        } else if (data.get(2).equals("WEP")) {
            data.set(2, "1");
        } else {
            data.set(2, "2");
        }
        SettingManager.remove(data.get(1) + "@@" + data.get(2));
        int addCount = SettingManager.getInt("addCount", 0) - 1;
        SettingManager.setInt("addCount", addCount);
        String addKey = SettingManager.getString("addKey", "");
        // The three forms cover each position. In "A@@0","B@@1", removing A matches key-then-comma
        // and leaves "B@@1", while removing B matches only comma-then-key and leaves "A@@0"; a
        // lone key matches only the bare form.
        addKey = addKey.replace("\"" + data.get(1) + "@@" + data.get(2) + "\"" + ",", "");
        addKey = addKey.replace("," + "\"" + data.get(1) + "@@" + data.get(2) + "\"", "");
        addKey = addKey.replace("\"" + data.get(1) + "@@" + data.get(2) + "\"", "");
        SettingManager.setString("addKey", addKey);
        // The options menu is rebuilt after the stored entries change.
        getFragmentManager().invalidateOptionsMenu();
    }
}
