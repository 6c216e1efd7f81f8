/*
 * Dialog button handler that finishes the HTTP server activity, whichever button index it
 * receives.
 */
package com.teltario.filemanager.activity;

import android.content.DialogInterface;

class FinishDialogListener implements DialogInterface.OnClickListener {
    final HttpServerActivity activity;

    FinishDialogListener(HttpServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
