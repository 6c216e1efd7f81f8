/*
 * Implements the Android account authenticator and answers AccountManager requests with result
 * bundles. Adding an account returns an intent for the activity mapped to the account type.
 * Confirming or updating credentials, or asking for a token that is not cached, returns an
 * implicit intent with one fixed action string. Each intent carries the caller's
 * AccountAuthenticatorResponse so the launched screen can report back. Cached tokens are returned
 * directly, and every feature check answers false.
 */
package com.teltario.service.yandex;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.AuthenticatorMap;

public class YandexAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Taken from the runtime class name, so a subclass logs under its own name.
     */
    private String tag = this.getClass().getSimpleName();
    private final Context context;

    public YandexAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
            String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        // The class name is looked up in AuthenticatorMap.accountActivities by accountType, and
        // the component is resolved inside this app's own package.
        Intent intent = new Intent().setClassName(
                        context.getPackageName(),AuthenticatorMap.accountActivities.get(accountType));
        // These keys are plain strings, not AccountManager constants, so they must match what the
        // launched activity reads.
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        // A bundle holding KEY_INTENT tells AccountManager to launch this intent instead of
        // treating the call as finished; the response lets the activity deliver the final result
        // to the original caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
            Account account, Bundle options) {
        // The intent is resolved by action rather than by class, and only the account name is
        // passed, so no auth type reaches the screen on this path.
        String action = "com.teltario.accounts.addyd"; 
        Intent i = new Intent(action);
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        i.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        Bundle b = new Bundle();
        b.putParcelable(AccountManager.KEY_INTENT, i);
        return b;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
            String accountType) {
        // No properties screen is offered for any account type.
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(
            AccountAuthenticatorResponse response, Account account)
            throws NetworkErrorException {
        // The removal decision is left entirely to the base class.
        return super.getAccountRemovalAllowed(response, account);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options) {
        Log.d(tag, "> getAuthToken");
        final AccountManager am = AccountManager.get(context);
        // peekAuthToken only reads the cached token; a null or empty value sends the caller to the
        // login screen instead.
        String token = am.peekAuthToken(account, authTokenType);
        Bundle bundle;

        // With a cached token the request completes at once with name, type and token, and no UI
        // is shown.
        if (!TextUtils.isEmpty(token)) {
            bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
        } else {
            // Without a cached token, the extras repeat addAccount's keys and add the account name
            // so the screen knows which account to sign in again.
            String action = "com.teltario.accounts.addyd"; 
            final Intent intent = new Intent(action);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("ACCOUNT_TYPE", account.type);
            intent.putExtra("AUTH_TYPE", authTokenType);
            intent.putExtra("ACCOUNT_NAME", account.name);
            bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // For example, type "x" gives "x (Label)".
        return authTokenType + " (Label)";
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
            Account account, String[] features) {
        final Bundle result = new Bundle();
        // The answer is false whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options) {
        // The account name and token type use different extra keys than in getAuthToken, so the
        // receiving screen must read these keys on this path.
        String action = "com.teltario.accounts.addyd"; 
        Intent intent = new Intent(action);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("key.asus.login.user.id", account.name);
        intent.putExtra("authTokenLabelKey", authTokenType);

        Bundle reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }
}
