/*
 * Completes a pending token request by merging into the given result bundle either the future's
 * bundle, the helper's saved data extras or a cancel marker. It then dispatches that bundle
 * through the owning TokenHelper and releases the request.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Token fetch after the helper activity got its result back. If the system path fails, the
 * extras of the data Intent that the helper received are the result.
 */
class RequestAuthTokenCallback implements AccountManagerCallback<Bundle> {
    final TokenHelper owner;
    final Bundle result;
    final AuthRequest request;

    RequestAuthTokenCallback(TokenHelper owner, Bundle result, AuthRequest request) {
        this.owner = owner;
        this.result = result;
        this.request = request;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            Bundle bnd = future.getResult();
            Intent intent = (Intent) bnd.getParcelable("intent");
            // A bundle carrying an "intent" means the authenticator still wants user input, so
            // none of its fields are merged.
            if (intent == null) {
                result.putAll(bnd);
            }
        } catch (AuthenticatorException e) {
            // Without a saved data Intent there is nothing to fall back on, so the reply is marked
            // cancelled.
            if (request.intent == null) {
                result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            } else {
                result.putAll(request.intent.getExtras());
            }
        } catch (Exception e) {
            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            Log.e(TokenHelper.LOG_TAG, e.toString());
        }
        // Dispatch and release follow every branch above, including both caught exceptions, so the
        // request never stays open.
        owner.dispatchResult(result);
        owner.cancelRequest(request);
    }
}
