/*
 * Receives the Facebook SDK login outcome for FBLoginActivity and stores it in the activity's
 * loginState as SUCCESS, CANCEL or FAIL. Success and cancel finish the activity at once.
 */
package com.teltario.lite.facebook.ui;

import com.teltario.lite.facebook.StringResources;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

class FBLoginCallback implements FacebookCallback<com.facebook.login.LoginResult> {
	final FBLoginActivity activity;
	
	FBLoginCallback(FBLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(com.facebook.login.LoginResult loginResult) {
		AccessToken.getCurrentAccessToken();
		activity.loginState = LoginResult.SUCCESS;
		activity.finish();
	}

	@Override
	public void onCancel() {
		// User cancelled the login.
		activity.loginState = LoginResult.CANCEL;
		activity.finish();
	}

	@Override
	public void onError(FacebookException e) {
		// The activity is not finished on error; it stays open and shows an error dialog with the
		// exception message.
		activity.loginState = LoginResult.FAIL;
		String message = e.getMessage();
		activity.showErrorDialog(message,
				StringResources.login_again_later);
	}

}
