/*
 * Handles the confirm button of the dialog from TokenHelper.showInvalidNetworkDialog: it dismisses
 * the dialog and ends the authenticator screen behind it.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Activity;
import android.content.DialogInterface;

import com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity;
import com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    CancelClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A click arriving when the activity is missing or already finishing does nothing. A
        // BaiduAuthenticatorActivity is finished, an SDAuthenticatorActivity ends through
        // finishAuthentication with null arguments, and any other activity stays open.
        if (this.activity != null && !this.activity.isFinishing()) {
            dialogInterface.dismiss();
            if (activity instanceof BaiduAuthenticatorActivity) {
                activity.finish();
            }
            if (activity instanceof SDAuthenticatorActivity) {
                ((SDAuthenticatorActivity) activity).finishAuthentication(null, null);
            }
        }
    }
}
