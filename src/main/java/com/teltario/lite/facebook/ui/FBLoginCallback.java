package com.teltario.lite.facebook.ui;

import com.teltario.lite.facebook.StringResources;
import com.facebook.AccessToken;
import com.facebook.login.w;
import com.facebook.n;
import com.facebook.p;

/**
 * Records the outcome in activity.loginState. Two outcomes finish the activity.
 */
class FBLoginCallback implements n<w> {
	final FBLoginActivity activity;
	
	FBLoginCallback(FBLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(w loginResult) {
		AccessToken.a();
		activity.loginState = LoginResult.SUCCESS;
		activity.finish();
	}

	@Override
	public void a() {
		// User cancelled the login.
		activity.loginState = LoginResult.CANCEL;
		activity.finish();
	}

	@Override
	public void a(p e) {
		// Unlike the other outcomes, this leaves the activity open and shows an error dialog with
		// the exception message.
		activity.loginState = LoginResult.FAIL;
		String message = e.getMessage();
		activity.showErrorDialog(message,
				StringResources.login_again_later);
	}

}
