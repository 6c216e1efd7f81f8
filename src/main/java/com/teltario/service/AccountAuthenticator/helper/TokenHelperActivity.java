/*
 * Shows a loading dialog and turns its launch extras into an AuthRequest registered with the
 * shared TokenHelper. Depending on the action string, it then starts login, account adding or an
 * activity that supplies a token. In the token case, onActivityResult matches the result to the
 * request by request code and asks TokenHelper to continue.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import com.teltario.service.AccountAuthenticator.Strings;

public class TokenHelperActivity extends Activity {

	private CancelableProgressDialog loadingDialog;
	TokenHelper authManager = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results whose request code matches no pending request are ignored.
		AuthRequest request = authManager.findRequest(requestCode);
		if (request == null) {
			return;
		}
		request.intent = data;
		authManager.getAuthTokenForRequest(request);

	}

	@Override
	protected void onCreate(Bundle unused) {
		super.onCreate(unused);
		authManager = TokenHelper.getInstance(getApplicationContext());
		loadingDialog = new CancelableProgressDialog(this, this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setMessage(getResources().getString(Strings.loading));
		loadingDialog.setCanceledOnTouchOutside(false);
		// The dialog is shown before the extras check, so onDestroy dismisses it on the
		// early-finish paths too.
		loadingDialog.show();
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		} else {
			String action = extras.getString("TOKEN_ACTION_COMMAND");
			String accountType = extras.getString(AccountManager.KEY_ACCOUNT_TYPE);
			String authenticators = extras.getString("authenticator_types");
			final int callbackId = extras.getInt("key_callback_id");
			// Runs before addRequest, so the request created below is not among those cancelled.
			authManager.cancelAllRequests();
			AuthRequest request = new AuthRequest(this, accountType, authenticators, callbackId, action);
			authManager.addRequest(request);
			if (action.equals("token_action_login")) {
				authManager.fetchAuthTokenByFeatures(request);
			} else if (action.equals("token_action_login_mutil")) {
				authManager.addAccount(request);
			} else if (action.equals("token_action_get")) {
				request.accountName = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
				request.refresh = extras.getBoolean("REFRESH");
				Intent intent = (Intent) extras.getParcelable("intent");
				if (intent.getPackage() == null || !intent.getPackage().startsWith("com.google.android.gms"))
					intent.setAction(String.valueOf(System.currentTimeMillis()));
				intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				ActivityInfo target = intent.resolveActivityInfo(getPackageManager(), 0);
				// An intent resolving to a non-exported activity of this same app is not launched;
				// the activity finishes instead.
				if (target != null && getPackageName().equals(target.packageName) && !target.exported) {
					finish();
					return;
				}
				request.requestId = request.callbackId;
				// The request code is callbackId plus one (callbackId 5 gives 6), and
				// onActivityResult looks the request up by that code. The extras bundle is passed
				// as the launch options argument.
				startActivityForResult(intent, ++request.requestId, extras);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		loadingDialog.dismiss();
	}

}
