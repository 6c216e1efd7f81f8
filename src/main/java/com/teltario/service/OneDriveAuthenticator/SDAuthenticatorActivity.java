/*
 * Screen that runs the interactive OneDrive sign-in for a new account. When finishIfAccountExists
 * reports true in onCreate, the rest of setup is skipped; otherwise the network is checked.
 * onResume then starts the Live login. Its listener requests the profile, and the profile listener
 * stores the tokens and calls finishAuthentication. The skipNextResume flag makes the first resume
 * after a no-network dialog skip sign-in.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.Raws;
import com.teltario.service.AccountAuthenticator.Strings;
import com.teltario.service.AccountAuthenticator.Styles;
import com.teltario.service.AccountAuthenticator.helper.TokenHelper;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

import java.util.Arrays;

public class SDAuthenticatorActivity extends AccountAuthenticatorActivity {

	final String tag = getClass().getSimpleName();

	private ProgressDialog progressDialog = null;

	/**
	 * Shared across instances and with SDAccountAuthenticator through initLiveClient; startSignIn
	 * replaces it with a new client each time.
	 */
	private static LiveAuthClient liveClient;

	/**
	 * Set when the no-network dialog is shown, so the resume that follows does not start sign-in
	 * or finish the activity.
	 */
	private boolean skipNextResume = false;

	Context context;

	public SDAuthenticatorActivity() {
	}

	final void showNoNetworkError() {
		if (!isNetworkAvailable()) {
			String msg = getString(Strings.no_network);
			TokenHelper.showNoNetworkDialog(this, msg);
			skipNextResume = true;
		}
	}

	public static void initLiveClient(Context context) {
		if (liveClient == null) {
			liveClient = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
		}
		// logout runs even when the client was just created, with a listener that ignores the
		// result.
		liveClient.logout(new EmptyLiveAuthListener());
	}

	void requestProfile(LiveConnectSession session) {
		LiveConnectClient operationClient = new LiveConnectClient(
				session);
		// The expiry is stored as the expiry date's milliseconds since the epoch, written as a
		// decimal string.
		AuthTokens tokens = new AuthTokens(session.getAccessToken(), session
				.getRefreshToken(), ""
				+ session.getExpiresIn().getTime());
		String tokenJson = tokens.toString();
		operationClient.get("me",
				new ProfileResponseListener(this, tokenJson));
	}

	void showToast(final String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void startSignIn() {
		liveClient = new LiveAuthClient(
				this.getApplicationContext(), "YOUR_LIVE_CLIENT_ID");
		liveClient.login(this, Arrays.asList(LiveConfig.replyToKey), new LiveAuthListener(this));
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	public void finishAuthentication(String accountName, String tokens) {
		// Both name and tokens must be non-empty to report an account; the failure paths pass
		// nulls, which only close the screen and leave no authenticator result.
		if (tokens != null && tokens.length() > 0 && accountName != null && accountName.length() > 0) {
			Intent it = new Intent("com.teltario.accounts.addsd");
			Bundle data = new Bundle();
			data.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
			data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.skydriver");
			data.putString(AccountManager.KEY_AUTHTOKEN, tokens);
			it.putExtras(data);
			setResult(Activity.RESULT_OK, it);
			// setAccountAuthenticatorResult hands the bundle to the waiting account manager
			// response when the activity finishes.
			setAccountAuthenticatorResult(data);
		}
		finish();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		TokenHelper.setActivityOrientation(this, getResources().getBoolean(
				Raws.ratatable));

		TokenHelper tokenHelper = TokenHelper.getInstance(context);
		boolean isFinish = tokenHelper.finishIfAccountExists(this, "com.teltario.account.skydriver", getResources()
				.getString(Strings.onedrive_account_only_one_alert));
		if (!isFinish) {
			getActionBar().hide();
			showNoNetworkError();
		}

	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this,
				Styles.ASUSAccount_AlertDailogStyle)
				.setTitle(Strings.asus_account_prefc)
				.setPositiveButton(Strings.confirm, new ConfirmClickListener(this))
				.create();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skip sign-in once after the no-network dialog was shown
		if (skipNextResume) {
			skipNextResume = false;
		}
		else if (isNetworkAvailable()) {
			startSignIn();
		} else {
			finishAuthentication(null, null);
		}
	}
}
