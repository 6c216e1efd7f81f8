/*
 * Finishes FBLoginActivity when the dialog button it is attached to is pressed. The value of which
 * makes no difference.
 */
package com.teltario.lite.facebook.ui;

import android.content.DialogInterface;

class FBLoginCloseClickListener implements DialogInterface.OnClickListener{
	final FBLoginActivity activity;
	
	FBLoginCloseClickListener(FBLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
