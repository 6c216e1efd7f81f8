/*
 * Dismisses the install prompt on its cancel button and reports a cancelled login, so the activity
 * delivers a cancel result and finishes.
 */
package com.teltario.service.DropboxAuthenticator;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	final DbxLoginActivity activity;
	 
	NegativeClickListener(DbxLoginActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.handleAuthResult(null);
	}
}
