/*
 * Shows a Google Play services error as a dialog fragment: newInstance stores the error code in
 * the argument bundle so it survives fragment recreation, and onCreateDialog reads it back, logs
 * it and asks GoogleApiAvailability for the matching error dialog.
 */
package com.teltario.filemanager.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

public class ErrorDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{
    public static ErrorDialogFragment newInstance(int errorMsg) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read back in onCreateDialog.
        bundle.putInt("errorMsg", errorMsg);
        errorDialogFragment.setArguments(bundle);
        return errorDialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int errorMsg = getArguments().getInt("errorMsg");
        Log.e("GmsAlertDialogFragment", "errorMsg = " + errorMsg);
        return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorMsg, 0);
    }
}
