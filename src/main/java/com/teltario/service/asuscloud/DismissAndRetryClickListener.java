/*
 * Button handler that closes its dialog and then hands control back to the activity's
 * showIntegrateWebPage method.
 */
package com.teltario.service.asuscloud;

import android.content.DialogInterface;

class DismissAndRetryClickListener implements DialogInterface.OnClickListener {
    final AccountIntegrateActivity activity;

    DismissAndRetryClickListener(AccountIntegrateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.showIntegrateWebPage();
    }
}
