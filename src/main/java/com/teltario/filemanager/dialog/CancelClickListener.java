/*
 * Relays a dialog button click to the shared SortDialogState's listener as onCancelled, skipping
 * the call when that listener is null.
 */
package com.teltario.filemanager.dialog;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final SortDialogState dialog;

    CancelClickListener(SortDialogState state) {
        this.dialog = state;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onCancelled();
        }
    }
}
