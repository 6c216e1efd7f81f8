/*
 * Runs when a DialogActivity dialog button is pressed, whichever button it is. For dialog type 0
 * it starts the Facebook login, then sets keepOpen and finishes.
 */
package com.teltario.lite.facebook.ui;

import android.content.DialogInterface;

import com.teltario.lite.facebook.g.FacebookConfig;

class DialogActivityClickListener implements DialogInterface.OnClickListener {
	final DialogActivity activity;

	DialogActivityClickListener(DialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(activity.dialogType == 0) {
    		FacebookConfig.startLogin(activity);
    		}
    	activity.keepOpen = true;
    	activity.finish();
	}
	
}
