package com.teltario.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.teltario.filemanager.R;

/**
 * The spinning progress shown, under the tag TAG, while files move into the hidden zone. It
 * can't be cancelled; it goes when the hide has finished.
 */
public class HideProgressDialog extends DialogFragment {
    public static final String TAG = "HideProgressDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.hide_progress_msg));
        dialog.setIndeterminate(true);
        setCancelable(false);
        return dialog;
    }

    /** Closes the dialog that activity shows, if any. */
    public static void dismissDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        HideProgressDialog dialog = (HideProgressDialog) activity.getFragmentManager().findFragmentByTag(TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
