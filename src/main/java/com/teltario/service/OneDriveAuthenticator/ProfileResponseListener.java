/*
 * Handles the reply to the "me" profile request made in requestProfile, and carries the token JSON
 * built from the session. On success it builds an Account named after the display name, stores the
 * token JSON through TokenHelper under a fixed token type, and passes the name and tokens to
 * finishAuthentication. An error reply or an IllegalArgumentException finishes with nulls, so no
 * account result is set.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.accounts.Account;

import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import org.json.JSONObject;

class ProfileResponseListener implements LiveOperationListener {

	final SDAuthenticatorActivity activity;
	final String tokensJson;

	ProfileResponseListener(SDAuthenticatorActivity activity, String tokensJson) {
		this.activity = activity;
		this.tokensJson = tokensJson;
	}

	@Override
	public void onComplete(LiveOperation response) {
		JSONObject jsonData = response.getResult();
		// A reply containing an "error" object counts as a failed sign-in and ends the activity
		// with no result.
		if (jsonData.has("error")) {
			String errorMessage = "";
			String errorCode = "";
			JSONObject error = jsonData.optJSONObject("error");
			errorCode = error.optString("code");
			errorMessage = error.optString("message");
			activity.showToast(activity.getString(Strings.signin_failed));
			activity.finishAuthentication(null, null);
		} else {
			// Parse the information to verify they are all proper
			// values
			try {
				final UserInfo userInfo = new UserInfo(jsonData);
				String uid = userInfo.getId();
				String displayName = userInfo.getName();
				// optString returns an empty string for a missing name, so a profile without one
				// falls back to the label resource as the account name.
				if (displayName == null || displayName.isEmpty()) {
					displayName = activity.getResources().getString(
							Strings.sd_label);
				}
				Account account = new Account(displayName,
						"com.teltario.account.skydriver");
				TokenHelper tokenHelper = TokenHelper.getInstance(activity.context);
				tokenHelper.setAuthToken(account, "com.teltario.service.authentication.sd", tokensJson);
				activity.finishAuthentication(displayName, tokensJson );
			} catch (IllegalArgumentException e) {
				// One of the strings is empty. This is
				// unexpected.
				e.printStackTrace();
				activity.showToast(activity.getString(Strings.signin_failed));
				activity.finishAuthentication(null, null);
			}
		}
	}

	@Override
	public void onError(LiveOperationException error, LiveOperation response) {
		activity.showToast(activity.getString(Strings.signin_failed));
		// The failure toast is always shown, but the activity finishes only when the exception
		// carries a message.
		if ((error != null) && (error.getMessage() != null)) {
			activity.finishAuthentication(null, null);
		} 
	}
}
