/*
 * Dismisses the clicked dialog, then reports the index and text currently stored in the shared
 * SortDialogState to its listener, if one is set.
 */
package com.teltario.filemanager.dialog;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final SortDialogState dialog;

    ConfirmClickListener(SortDialogState state) {
        this.dialog = state;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.dialog.listener != null) {
            this.dialog.listener.onOptionChosen(this.dialog.selectedIndex, this.dialog.selectedText);
        }
    }
}
