/*
 * Handles the positive button of the remove-account dialog, whose label is Strings.cancel: it
 * closes the dialog and ends the activity.
 */
package com.teltario.service.asuscloud;

import android.content.DialogInterface;

class CancelRemoveClickListener implements DialogInterface.OnClickListener {
    final RemoveAccountCallback owner;

    CancelRemoveClickListener(RemoveAccountCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.activity.finish();
    }
}
