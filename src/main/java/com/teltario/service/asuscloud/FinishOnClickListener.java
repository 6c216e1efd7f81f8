/*
 * Button handler that dismisses the dialog and finishes the activity; which button was pressed is
 * ignored, so it can back any closing button.
 */
package com.teltario.service.asuscloud;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final AccountIntegrateActivity activity;

    FinishOnClickListener(AccountIntegrateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
