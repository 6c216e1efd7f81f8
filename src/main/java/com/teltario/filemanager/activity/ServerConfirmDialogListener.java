/*
 * Dialog button handler that calls confirmAndStart on the server activity for whichever button it
 * is attached to.
 */
package com.teltario.filemanager.activity;

import android.content.DialogInterface;

class ServerConfirmDialogListener implements DialogInterface.OnClickListener {
    final HttpServerActivity activity;

    ServerConfirmDialogListener(HttpServerActivity context) {
        this.activity = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.confirmAndStart();
    }
}
