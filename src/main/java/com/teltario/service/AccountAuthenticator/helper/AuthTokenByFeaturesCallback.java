package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Result of getAuthTokenByFeatures. A successful result is marked with "key_fresh_token". When
 * the system cannot produce a token, the app's own authenticator activity for the account type
 * is started for a result, and the request stays open until onActivityResult finds it again.
 */
class AuthTokenByFeaturesCallback implements AccountManagerCallback<Bundle> {
    final TokenHelper owner;
    final AuthRequest request;

    AuthTokenByFeaturesCallback(TokenHelper owner, AuthRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        Bundle result = request.newResult();
        try {
            Bundle bnd = future.getResult();
            bnd.putBoolean("key_fresh_token", true);
            result.putAll(bnd);
        } catch (AuthenticatorException e) {
            String className = AuthenticatorMap.accountActivities.get(request.accountType);
            Intent intent = new Intent().setClassName(request.activity.getPackageName(), className);
            intent.putExtra("authTokenLabelKey", request.authType);
            request.requestId = request.callbackId;
            request.activity.startActivityForResult(intent, request.requestId);
            return;
        } catch (Exception e) {
            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            Log.e(TokenHelper.LOG_TAG, e.toString());
        }
        owner.dispatchResult(result);
        owner.cancelRequest(request);
    }
}
