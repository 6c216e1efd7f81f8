package com.teltario.remote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.teltario.filemanager.R;

/** Asks the user to turn Wi-Fi on; the positive button opens the Wi-Fi settings. */
public class RemoteWiFiTurnOnDialogFragment extends DialogFragment {

    /** action: what waits for Wi-Fi (-1 nothing but the screen that asked). */
    public static RemoteWiFiTurnOnDialogFragment newInstance(int action) {
        RemoteWiFiTurnOnDialogFragment dialog = new RemoteWiFiTurnOnDialogFragment();
        Bundle args = new Bundle();
        args.putInt("action", action);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.wifi_turn_on_message)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
