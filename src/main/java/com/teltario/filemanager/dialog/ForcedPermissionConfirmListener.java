package com.teltario.filemanager.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Opens the app's page in the system settings, where the missing permission is turned on. */
class ForcedPermissionConfirmListener implements DialogInterface.OnClickListener {
    final ForcedPermissionDialog dialog;

    ForcedPermissionConfirmListener(ForcedPermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", this.dialog.getActivity().getPackageName(), null)));
        this.dialog.dismissAllowingStateLoss();
    }
}
