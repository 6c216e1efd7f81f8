/*
 * Cancel listener, reached by the back key or a programmatic cancel, that dismisses the dialog and
 * finishes the activity.
 */
package com.teltario.service.asuscloud;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    final AccountIntegrateActivity activity;

    FinishOnCancelListener(AccountIntegrateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        activity.finish();
    }
}
