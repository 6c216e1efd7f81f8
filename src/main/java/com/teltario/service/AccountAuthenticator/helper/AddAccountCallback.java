package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.util.Log;

/**
 * addAccount gives three outcomes: a token, which is delivered; an account name only, which is
 * chained into a token fetch for that account; or nothing, which is cancelled. The request is
 * released in every case.
 */
class AddAccountCallback implements AccountManagerCallback<Bundle> {
    final TokenHelper owner;
    final AuthRequest request;

    AddAccountCallback(TokenHelper owner, AuthRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        Bundle result = request.newResult();
        boolean sign = true;
        try {
            Bundle bnd = future.getResult();
            String token = bnd.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null && token.length() > 0) {
                result.putAll(bnd);
            } else {
                String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null && accountName.length() > 0) {
                    // The account was added without a token: the same registered callback gets
                    // the result of a normal token fetch instead of one from here.
                    sign = false;
                    AccountCallback callback = owner.findCallback(request.callbackId);
                    owner.requestAuthTokenForAccount(accountName, request.accountType,
                            request.authType, callback);
                } else {
                    result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
                }
            }
        } catch (Exception e) {
            sign = true;
            result.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
            Log.e(TokenHelper.LOG_TAG, e.toString());
        }
        if (sign) {
            owner.dispatchResult(result);
        }
        owner.cancelRequest(request);
    }
}
