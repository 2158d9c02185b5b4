/*
 * Asks for a display name and saves it as the monitored entry for one row, either adding a new
 * entry or replacing an existing one. ListDialogFragment supplies the row list, the added flag and
 * the target fragment before showing it. OK writes the preferences and reports RESULT_OK, and
 * Cancel reports RESULT_CANCELED. The key is element 1 plus a security code, the same format
 * ListDialogFragment uses, so both classes reach the same entry.
 */
package mivaro.wifiswitcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

public class NameDialogFragment extends DialogFragment {
    /**
     * Read by position: element 0 is shown as the current name, and element 2 holds the security
     * label until OK turns it into a code.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View content = inflater.inflate(R.layout.dialog_add, null);
        TextView tvSsid = (TextView) content.findViewById(R.id.tvSsid);
        tvSsid.setText(getResources().getString(R.string.name) + " : " + getListData().get(0).toString());
        builder.setView(content);
        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                List data = getListData();
                if (data.get(2).equals("WPA/WPA2") || data.get(2).equals("WPA") || data.get(2).equals("WPA2")) {
                    data.set(2, "0");
                } else if (data.get(2).equals("WEP")) {
                    data.set(2, "1");
                } else {
                    data.set(2, "2");
                }
                // For a row that is already monitored, the old entry is removed and the same key
                // is written again below, so addCount and addKey are left as they are. A new row
                // adds one to the count and appends its quoted key.
                if (getAddedFlag()) {
                    //監視済みのアイテムだった場合
                    SettingManager.remove(data.get(1) + "@@" + data.get(2));
                } else {
                    //監視済みのアイテムでなかった場合
                    int addCount = SettingManager.getInt("addCount", 0) + 1;
                    SettingManager.setInt("addCount", addCount);
                    String addKey = SettingManager.getString("addKey", "");
                    if (addKey.equals("")) {
                        SettingManager.setString("addKey", "\"" + data.get(1) + "@@" + data.get(2) + "\"");
                    } else {
                        SettingManager.setString("addKey", addKey + ",\"" + data.get(1) + "@@" + data.get(2) + "\"");
                    }

                }
                EditText name = (EditText) content.findViewById(R.id.etName);
                // The value joins the typed name, element 1 and the code with commas, for example
                // Office,Home,0 for a WPA2 row; an empty name gives an empty first field.
                SettingManager.setString(data.get(1) + "@@" + data.get(2), name.getText() + "," + data.get(1) + "," + data.get(2));
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
            }
        })
                .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both buttons report to the target fragment, which the caller must have
                        // set.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // As in ListDialogFragment, the cast requires a Serializable row list.
        outState.putSerializable("listData", (Serializable) listData);
        outState.putBoolean("addedFlag", addedFlag);
    }
}
