package com.teltario.filemanager.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.format.Formatter;

import com.teltario.filemanager.R;

/**
 * Progress of a paste, shown under the tag "PasteDialogFragment": a bar in percent and the bytes
 * done of the total. The last values are kept, so a dialog built later shows them too.
 */
public class PasteDialogFragment extends DialogFragment {
    private int percent;
    private double current;
    private double total;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.paste_progress_msg));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        setCancelable(false);
        show(dialog);
        return dialog;
    }

    /** percent of 100; current and total in bytes. */
    public void updateProgress(int percent, double current, double total) {
        this.percent = percent;
        this.current = current;
        this.total = total;
        if (getDialog() != null) {
            show((ProgressDialog) getDialog());
        }
    }

    private void show(ProgressDialog dialog) {
        dialog.setProgress(percent);
        // The text has no format specifiers, so ProgressDialog shows it as it is.
        dialog.setProgressNumberFormat(Formatter.formatFileSize(getActivity(), (long) current)
                + " / " + Formatter.formatFileSize(getActivity(), (long) total));
    }
}
