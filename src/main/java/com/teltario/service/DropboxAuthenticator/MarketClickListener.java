/*
 * Handles the confirm button of the install prompt by opening the Dropbox store listing. If no app
 * can open the listing, it shows a short error toast.
 */
package com.teltario.service.DropboxAuthenticator;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.Strings;

class MarketClickListener implements DialogInterface.OnClickListener {
	final DbxLoginActivity activity;
 
	MarketClickListener(DbxLoginActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Uri uri = Uri.parse("market://details?id=com.dropbox.android");
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(uri);
		try {
			activity.startActivity(it);
		} catch (Exception e) {
			Toast.makeText(activity, 
				activity.getResources().getString(Strings.market_app_error), 
				Toast.LENGTH_SHORT).show();
		}
		// Runs whether or not the store opened, so the login attempt ends here and the caller gets
		// a cancel result.
		activity.handleAuthResult(null);
	}
}
