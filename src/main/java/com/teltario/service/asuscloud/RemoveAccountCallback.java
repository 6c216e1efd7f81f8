/*
 * Reacts to the boolean outcome of a login step for AccountIntegrateActivity. True opens a
 * confirmation dialog whose three exits are wired to separate listeners; false finishes the
 * activity.
 */
package com.teltario.service.asuscloud;

import android.app.AlertDialog;

import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.AccountAuthenticator.Styles;
import com.teltario.service.asuscloud.client.LoginResultCallback;

class RemoveAccountCallback implements LoginResultCallback {
    final AccountIntegrateActivity activity;

    RemoveAccountCallback(AccountIntegrateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            // The dialog is built only while the activity is still running, so no window is opened
            // on an activity that is going away.
            if (activity != null && !this.activity.isFinishing()) {
                AlertDialog.Builder ad = new AlertDialog.Builder(activity,
                        Styles.ASUSAccount_AlertDailogStyle);
                ad.setTitle(Strings.asus_account_removeaccount_dialog_title);
                ad.setMessage(Strings.asus_account_removeaccount_dialog_content);
                // The positive button (Strings.cancel) finishes without changes; the negative one
                // (Strings.confirm_ok) removes the accounts and restarts sign-in.
                ad.setPositiveButton(Strings.cancel,
                        new CancelRemoveClickListener(this));
                ad.setNegativeButton(Strings.confirm_ok,
                        new SignInAfterRemoveClickListener(this));
                ad.setOnCancelListener(new RemoveAccountCancelListener(this));
                final AlertDialog dialog = ad.create();
                dialog.show();
                // Touches outside no longer cancel the dialog, but the back key still reaches
                // RemoveAccountCancelListener.
                dialog.setCanceledOnTouchOutside(false);
            }
        } else {
            activity.finish();
        }
    }

}
