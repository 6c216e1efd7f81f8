package com.teltario.filemanager.samba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.teltario.filemanager.R;

/**
 * Asks for the user name and password of the PC being opened in the network place and logs in
 * with them; SambaClient saves them for the PC once the PC lets them in.
 */
public class AddSambaStorageDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private EditText account;
    private EditText password;

    public static AddSambaStorageDialog newInstance() {
        return new AddSambaStorageDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SambaItem pc = SambaClient.getInstance(getActivity()).getLoginItem();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_samba_storage, null);
        account = (EditText) view.findViewById(R.id.samba_account);
        password = (EditText) view.findViewById(R.id.samba_password);
        account.setText(pc.getAccountName());
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.samba_login_title, pc.getPcName()))
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SambaClient.getInstance(getActivity()).login(account.getText().toString().trim(),
                password.getText().toString());
    }
}
