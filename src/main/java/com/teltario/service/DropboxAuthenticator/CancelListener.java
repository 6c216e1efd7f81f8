/*
 * Dismisses the install prompt when it is cancelled, for example with the back key, and reports a
 * cancelled login to the activity.
 */
package com.teltario.service.DropboxAuthenticator;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	final DbxLoginActivity activity;
 
	CancelListener(DbxLoginActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		activity.handleAuthResult(null);
	}
}
