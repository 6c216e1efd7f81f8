/*
 * Runs when DialogActivity's dialog is cancelled. For dialog type 0 it first starts the Facebook
 * login, then sets keepOpen and finishes the activity.
 */
package com.teltario.lite.facebook.ui;

import android.content.DialogInterface;

import com.teltario.lite.facebook.g.FacebookConfig;

class DialogActivityCancelListener implements DialogInterface.OnCancelListener {
	final DialogActivity activity;
	
	DialogActivityCancelListener(DialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
    	if(activity.dialogType == 0) {
    		FacebookConfig.startLogin(activity);
    		}
    	// keepOpen is set before finish() so it already holds while the activity finishes.
    	activity.keepOpen = true;
       	activity.finish();
	}
	
}
