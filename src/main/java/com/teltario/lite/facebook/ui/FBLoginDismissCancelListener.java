/*
 * Finishes FBLoginActivity when the dialog it is attached to is cancelled, and does nothing else
 * with the dialog or loginState.
 */
package com.teltario.lite.facebook.ui;

import android.content.DialogInterface;

class FBLoginDismissCancelListener implements DialogInterface.OnCancelListener {
	final FBLoginActivity activity;
	
	FBLoginDismissCancelListener(FBLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}

}
