/*
 * Account authenticator that the system account service calls into. Adding an account, confirming
 * or updating credentials, and fetching a token when none is stored each return an intent that
 * opens the sign-in activity instead of doing the work here. getAuthToken answers from the cached
 * token when one exists. The cached token is the JSON string written by ProfileResponseListener,
 * and it is parsed with AuthTokens to expose the expiry separately.
 */
package com.teltario.service.OneDriveAuthenticator;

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

public class SDAccountAuthenticator extends AbstractAccountAuthenticator {

	private final Context context;
	private String tag = "SDAuthenticator";

	public SDAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		Log.d(tag, "> addAccount");

		String packageName = context.getPackageName();
		// The activity to open is looked up by account type in AuthenticatorMap and launched by
		// explicit class name within this package.
		String className = AuthenticatorMap.accountActivities.get(accountType);

		final Intent target = new Intent()
		.setClassName(packageName, className);

		target.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, authTokenType);
		// The response object travels in the intent so the activity, as an
		// AccountAuthenticatorActivity, can send its result back to the caller.
		target.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle b = new Bundle();
		b.putParcelable(AccountManager.KEY_INTENT, target);

		return b;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {

		Intent it = new Intent("com.teltario.accounts.addsd");
		it.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		it.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
		Bundle b = new Bundle();
		b.putParcelable(AccountManager.KEY_INTENT, it);
		return b;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	@Override
	public Bundle getAccountRemovalAllowed(
			AccountAuthenticatorResponse response, Account account)
					throws NetworkErrorException {
		// Logging the Live client out before giving the default answer clears the signed-in
		// session when the account is removed; the default answer permits removal.
		SDAuthenticatorActivity.initLiveClient(context);
		return super.getAccountRemovalAllowed(response, account);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		Log.d(tag, "> getAuthToken");

		AccountManager am = AccountManager.get(context);
		// peekAuthToken reads only the cached value, so this method never refreshes a token
		// itself; an empty or absent cache leads to sign-in.
		String tokens = am.peekAuthToken(account, authTokenType);

		Bundle bundle = null;
		if (!TextUtils.isEmpty(tokens)) {
			AuthTokens atokens = new AuthTokens(tokens);
			bundle = new Bundle();
			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
					account.type);
			bundle.putString(AccountManager.KEY_AUTHTOKEN, tokens);
			// The expiry parsed from the stored JSON is returned as an extra key beside the token,
			// so callers need not parse the token string; it is null if parsing failed.
			bundle.putString("ASUS_SKYDRIVER_EXPIRES_IN",
					atokens.getExpiresIn());
		} else {
			// Login required: launch the authentication flow
			Intent intent = new Intent("com.teltario.accounts.addsd");
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
					response);
			intent.putExtra("key.asus.login.user.id", account.name);
			intent.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL,
					authTokenType);

			// The caller's REFRESH flag, false by default, is passed on to the activity.
			boolean refresh = options.getBoolean("REFRESH", false);
			intent.putExtra("REFRESH", refresh);
			Bundle b = new Bundle();
			b.putParcelable(AccountManager.KEY_INTENT, intent);
			return b;
		}
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return authTokenType + " (Label)";
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		final Bundle result = new Bundle();
		// Every feature query answers false, whatever features are asked for.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		Intent intent = new Intent("com.teltario.accounts.addsd");
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		intent.putExtra("key.asus.login.user.id", account.name);
		intent.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL,
				authTokenType);

		Bundle b = new Bundle();
		b.putParcelable(AccountManager.KEY_INTENT, intent);
		return b;
	}
}
