/*
 * Runs on a background thread to sign an account of type "com.teltario.account.asusservice" in
 * again and then ask again for the wanted auth type. It reads the stored
 * "com.teltario.asusservice.aws" token, either from AccountManager or from cloudsProvider. It
 * takes the encrypted password out of that token with AWSJsonToken, decrypts it with DeviceCipher,
 * and runs two logins. The chosen login bundle, marked REFRESH, goes to
 * TokenHelper.getAuthTokenWithBundle, which sends the result to the callback.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.client.AwsLogin;
import com.teltario.service.asuscloud.client.DeviceCipher;
import com.teltario.service.asuscloud.client.AWSJsonToken;

class AwsTokenLoadTask extends AsyncTask<Void, Void, Void> {
    final TokenHelper owner;
    final Account account;
    final String accountName;
    final String accountType;
    final String authType;
    final AccountCallback callback;

    AwsTokenLoadTask(TokenHelper helper, Account account, String accountName, String accountType,
                     String authType, AccountCallback accountCallback) {
        this.owner = helper;
        this.account = account;
        this.accountName = accountName;
        this.accountType = accountType;
        this.authType = authType;
        this.callback = accountCallback;
    }

    @Override
    protected Void doInBackground(Void... voidArr) {
        String str;
        Bundle loginWithServiceArea;
        // A registered authenticator means the token is kept by AccountManager; for any other case
        // only the content-provider store holds it.
        if (this.owner.isAccountTypeRegistered("com.teltario.account.asusservice")) {
            str = AccountManager.get(TokenHelper.context).peekAuthToken(this.account,
                    "com.teltario.asusservice.aws");
        } else {
            str = this.owner.cloudsProvider.getAuthToken(this.accountName, this.accountType, "com.teltario.asusservice.aws").authToken;
        }
        if (str == null) {
            // No stored token to sign in again with, so the token is asked for again.
            Bundle refresh = new Bundle();
            refresh.putBoolean("REFRESH", true);
            this.owner.getAuthTokenWithBundle(this.account, this.authType, refresh, this.callback);
            return null;
        }
        // The stored token is parsed as JSON, and its PASSWORD entry is decrypted into the plain
        // password that both logins below use.
        str = new DeviceCipher(TokenHelper.context).decrypt(AWSJsonToken.getToken(
                str).get(AWSJsonToken.PASSWORD).toString());
        AAEAuthenticator authRequestBuilder = new AAEAuthenticator(TokenHelper.context);
        loginWithServiceArea = authRequestBuilder.AAEAuthentication(this.account.name, str, 1);
        AwsLogin awsLogin = new AwsLogin(TokenHelper.context);
        Bundle authenticate = awsLogin.authenticate(this.account.name, str);
        // Both logins always run. The AwsLogin bundle is kept only when the requested auth type is
        // the aws type itself; any other auth type uses the AAEAuthentication result.
        if (!this.authType.equals("com.teltario.asusservice.aws")) {
            authenticate = loginWithServiceArea;
        }
        // getAuthTokenWithBundle reads this flag and passes it on as a refresh request.
        authenticate.putBoolean("REFRESH", true);
        this.owner.getAuthTokenWithBundle(this.account, this.authType, authenticate, this.callback);
        return null;
    }
}
