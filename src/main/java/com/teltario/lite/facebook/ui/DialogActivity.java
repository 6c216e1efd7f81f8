/*
 * Reads the dialog type from the launching intent and shows one alert whose OK button and cancel
 * each go to their own listener, which is given this activity. The title and message are the same
 * for every dialog type.
 */
package com.teltario.lite.facebook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.teltario.lite.facebook.StringResources;

/**
 * Shows the dialog that DialogLauncher asks for; type 0 asks the user to sign in.
 */
public class DialogActivity extends Activity {
	public static final String EXTRA_DIALOG_TYPE = "com.teltario.lite.facebook.dialog_type";

	int dialogType;
	boolean keepOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An intent without the extra is treated as type 0.
		dialogType = getIntent().getIntExtra(EXTRA_DIALOG_TYPE, 0);
		new AlertDialog.Builder(this)
				.setTitle(StringResources.dialog_title_market_login_account)
				.setMessage(StringResources.dialog_msg_market_login_account)
				.setPositiveButton(android.R.string.ok, new DialogActivityClickListener(this))
				.setOnCancelListener(new DialogActivityCancelListener(this))
				.show();
	}
}
