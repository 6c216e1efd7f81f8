/*
 * Dialog button handler whose click does nothing; the server activity it holds is never used.
 */
package com.teltario.filemanager.activity;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final HttpServerActivity activity;

    NoOpDialogListener(HttpServerActivity context) {
        this.activity = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
