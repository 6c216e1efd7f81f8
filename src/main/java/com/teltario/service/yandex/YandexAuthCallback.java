/*
 * Carries the OAuth outcome back to YandexAuthenticatorActivity. On a token it stores the token
 * through TokenHelper under a fixed account, then passes it to returnToken. Cancel and error both
 * call returnToken with nulls, which closes the activity as cancelled.
 */
package com.teltario.service.yandex;

import android.accounts.Account;

import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.teltario.service.yandex.oauth.OAuthCallback;

class YandexAuthCallback implements OAuthCallback {
    final YandexAuthenticatorActivity activity; 
    
    YandexAuthCallback(YandexAuthenticatorActivity activity) {
        this.activity = activity;
    }

    public void onCancel() {
        activity.returnToken(null, null);
    }

    public void onToken(String token) {
        // Name and type are fixed, so every login writes to the same account entry; the type
        // matches what returnToken reports and what finishIfAccountExists checks.
        Account account = new Account("Yandex", "com.teltario.account.ydcloud");
        TokenHelper.getInstance(activity.context).setAuthToken(
                account, "com.teltario.service.authentication.yd", token);
        activity.returnToken("Yandex", token);
    }

    @Override
    public void onError(String errorMessage) {
        activity.returnToken(null, null);
    }
};
