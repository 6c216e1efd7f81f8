/*
 * Forwards the update dialog's negative button to the host activity's onCancel. Nothing happens
 * while the dialog has no listener, such as before attach.
 */
package com.teltario.filemanager.dialog;

import android.content.DialogInterface;

class NewVersionCancelListener implements DialogInterface.OnClickListener {
    final NewVersionNotifyDialog dialog;

    NewVersionCancelListener(NewVersionNotifyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.dialog.listener != null)
            this.dialog.listener.onCancel();
    }
}
