/*
 * Cancel listener for the remove-account dialog: backing out dismisses it and finishes the
 * callback's activity, leaving the accounts in place.
 */
package com.teltario.service.asuscloud;

import android.content.DialogInterface;

class RemoveAccountCancelListener implements DialogInterface.OnCancelListener {
    final RemoveAccountCallback owner;

    RemoveAccountCancelListener(RemoveAccountCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        owner.activity.finish();
    }
}
