/*
 * Finishes FBLoginActivity when the dialog button it is attached to is pressed, whichever button
 * it is and without touching loginState.
 */
package com.teltario.lite.facebook.ui;

import android.content.DialogInterface;

class FBLoginFinishClickListener implements DialogInterface.OnClickListener {	
	final FBLoginActivity activity;

	FBLoginFinishClickListener(FBLoginActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
