/*
 * Started by TokenHelper.refreshToken on its own thread. It waits on the future for the current
 * token, invalidates that token in AccountManager, and then asks for a new one through
 * getAuthTokenWithBundle with the REFRESH options. Any failure, such as a cancelled or failed
 * future, is printed, and no result is sent.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

class TokenRefreshTask implements Runnable {
    final TokenHelper owner;
    final AccountManagerFuture future;
    final Account account;
    final String authType;
    final Bundle options;
    final AccountCallback callback;

    TokenRefreshTask(TokenHelper tokenHelper, AccountManagerFuture accountManagerFuture,
                     Account account, String authType, Bundle bundle, AccountCallback accountCallback) {
        this.owner = tokenHelper;
        this.future = accountManagerFuture;
        this.account = account;
        this.authType = authType;
        this.options = bundle;
        this.callback = accountCallback;
    }

    @Override
    public void run() {
        try {
            // Invalidating first keeps the next request from being answered with the cached token.
            TokenHelper.accountManager.invalidateAuthToken(this.account.type,
                    ((Bundle) this.future.getResult()).getString("authtoken"));
            this.owner.getAuthTokenWithBundle(this.account, this.authType, this.options,
                    this.callback);
        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
    }
}
