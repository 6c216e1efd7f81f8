/*
 * Receives the answer to an AccountManager token request and turns it into a result bundle for the
 * caller's AccountCallback. If the authenticator answers with an intent that needs the user, the
 * request is handed to TokenHelper.startTokenActivity and nothing is sent from here. Otherwise the
 * authenticator result, a token stored in cloudsProvider, or a cancel marker goes to
 * TokenHelper.dispatchResult, which finds the callback by the hash code stored under
 * "key_callback_id".
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

class AccountCallback2 implements AccountManagerCallback<Bundle> {
    final TokenHelper owner;
    final String authType;
    final AccountCallback callback;
    final Account account;
    /**
     * Used only when the token activity is started, where it becomes that activity's REFRESH
     * extra.
     */
    final Boolean refresh;

    AccountCallback2(TokenHelper helper, String authType, AccountCallback accountCallback,
                     Account account, Boolean refresh) {
        this.owner = helper;
        this.authType = authType;
        this.callback = accountCallback;
        this.account = account;
        this.refresh = refresh;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
        Intent intent;
        // The routing keys go in first, so dispatchResult can find the callback even on paths that
        // add nothing but a cancel marker.
        Bundle bundle = new Bundle();
        bundle.putString("TOKEN_ACTION_COMMAND", "token_action_get");
        bundle.putString("authenticator_types", this.authType);
        bundle.putInt("key_callback_id", this.callback.hashCode());
        // Stays false unless the token activity is started; only in that case does this method
        // skip dispatchResult.
        boolean tokenActivityStarted = false;
        try {
            Bundle result = accountManagerFuture.getResult();
            intent = (Intent) result.getParcelable("intent");
            if (intent != null) {
                tokenActivityStarted = true;
                this.owner.startTokenActivity(intent, this.account, this.authType, this.refresh, this.callback);
            } else {
                // The authenticator's own keys, such as "authtoken", are merged over the routing
                // keys.
                bundle.putAll(result);
            }
        } catch (AuthenticatorException e) {
            // When the authenticator fails, the token in cloudsProvider answers instead, and a
            // null token becomes a cancel result.
            TokenRecord authToken = this.owner.cloudsProvider.getAuthToken(this.account.name, this.account.type, this.authType);
            if (authToken.authToken == null) {
                bundle.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            } else {
                bundle.putString("authtoken", this.authType);
                bundle.putString("authAccount", this.account.name);
                bundle.putString("accountType", this.account.type);
                bundle.putString("authtoken", authToken.authToken);
            }
        } catch (Exception e2) {
            bundle.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            if (e2 != null) {
                Log.e(TokenHelper.LOG_TAG, e2.toString());
            }
        }
        if (!tokenActivityStarted) {
            this.owner.dispatchResult(bundle);
        }
    }
}
