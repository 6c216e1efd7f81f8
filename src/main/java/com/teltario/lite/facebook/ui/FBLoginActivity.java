/*
 * Starts the SDK login as soon as the screen is created. The login's result comes back through
 * onActivityResult, which must hand it to the CallbackManager for FBLoginCallback to run.
 * showErrorDialog shows a message followed by a hint and closes through separate listeners for OK
 * and for cancel.
 */
package com.teltario.lite.facebook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.util.Arrays;

/**
 * Signs in through the SDK's LoginManager with the read permissions; FBLoginCallback records the
 * outcome.
 */
public class FBLoginActivity extends Activity {

	/**
	 * Starts as NONE until a login result is recorded.
	 */
	LoginResult loginState = LoginResult.NONE;
	private CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();
		// The callback is registered before the login starts, so the result always has a receiver.
		LoginManager.getInstance().registerCallback(callbackManager, new FBLoginCallback(this));
		LoginManager.getInstance().logInWithReadPermissions(this,
				Arrays.asList(com.teltario.lite.facebook.FacebookConfig.READ_PERMISSIONS));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * hintId is a string resource, appended on a new line below the message.
	 */
	void showErrorDialog(String message, int hintId) {
		new AlertDialog.Builder(this)
				.setMessage(message + "\n" + getString(hintId))
				.setPositiveButton(android.R.string.ok, new FBLoginFinishClickListener(this))
				.setOnCancelListener(new FBLoginDismissCancelListener(this))
				.show();
	}
}
