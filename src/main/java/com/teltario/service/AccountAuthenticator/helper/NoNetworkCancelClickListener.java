/*
 * Dialog button handler that cancels its dialog and then finishes the activity it was given, so
 * the screen closes together with the dialog.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Activity;
import android.content.DialogInterface;

final class NoNetworkCancelClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    NoNetworkCancelClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.finish();
    }
}
