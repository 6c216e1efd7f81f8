package com.teltario.remote.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.teltario.filemanager.R;

/**
 * Progress of a paste to or from a cloud storage, shown under the tag
 * "RemoteFilePasteDialogFramgment". The file list's handler passes on the service's state and the
 * per-file progress.
 */
public class RemotePasteDialogFragment extends DialogFragment {
    private int state;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.paste_progress_msg));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        dialog.setMax(100);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** State of the transfer as the service reports it; 0 while it has not started. */
    public void updateState(int state) {
        this.state = state;
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setIndeterminate(state == 0);
        }
    }

    /** Percentage of the file numbered fileNumber (from 0), with its current and total size. */
    public void updateProgress(int fileNumber, int progress, double current, double total) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog == null) {
            return;
        }
        dialog.setIndeterminate(false);
        dialog.setProgress(progress);
        dialog.setMessage(getString(R.string.paste_progress_msg) + " (" + (fileNumber + 1) + ")");
    }
}
