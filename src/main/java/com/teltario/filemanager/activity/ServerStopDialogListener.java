/*
 * Dialog button handler that calls startServer on the server activity, whatever button index it
 * receives.
 */
package com.teltario.filemanager.activity;

import android.content.DialogInterface;

class ServerStopDialogListener implements DialogInterface.OnClickListener {
    final HttpServerActivity activity;

    ServerStopDialogListener(HttpServerActivity context) {
        this.activity = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startServer();
    }
}
