/*
 * Forwards the update dialog's OK button to the host activity's onUpdate, doing nothing if no
 * listener was attached yet.
 */
package com.teltario.filemanager.dialog;

import android.content.DialogInterface;

class NewVersionOkListener implements DialogInterface.OnClickListener {
    final NewVersionNotifyDialog dialog;

    NewVersionOkListener(NewVersionNotifyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.dialog.listener != null)
            this.dialog.listener.onUpdate();
    }
}
