/*
 * Dismisses the forced-permission dialog from its negative button, using dismissAllowingStateLoss
 * so it does not throw after the activity has saved its state.
 */
package com.teltario.filemanager.dialog;

import android.content.DialogInterface;

class ForcedPermissionCancelListener implements DialogInterface.OnClickListener {
    final ForcedPermissionDialog dialog;

    ForcedPermissionCancelListener(ForcedPermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismissAllowingStateLoss();
    }
}
