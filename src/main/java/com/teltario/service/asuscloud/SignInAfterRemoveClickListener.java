/*
 * Confirm handler of the remove-account dialog: it deletes every account of the service's type,
 * then starts the add-account sign-in flow in a fresh task and finishes the current activity.
 */
package com.teltario.service.asuscloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;

class SignInAfterRemoveClickListener implements
        DialogInterface.OnClickListener {
    final RemoveAccountCallback owner;

    SignInAfterRemoveClickListener(RemoveAccountCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        AccountManager am = AccountManager.get(owner.activity.context);
        Account[] accounts = am.getAccountsByType("com.teltario.account.asusservice");
        if (accounts != null) {
            for (Account account :  accounts) {
                // removeAccount runs asynchronously and no callback is given, so the sign-in
                // screen is launched without waiting for the removals to complete.
                am.removeAccount(account, null, null);
            }
        }
        Intent intent = new Intent(
                "com.teltario.accounts.addasus");
        intent.putExtra("KEY_EVENT",
                "sign_in");
        // Makes the sign-in activity the root of a new task, clearing whatever the old task held.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.owner.activity.startActivity(intent);

        this.owner.activity.finish();
    }
}
