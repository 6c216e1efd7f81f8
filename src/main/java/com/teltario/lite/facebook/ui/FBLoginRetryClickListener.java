/*
 * On a retry press, restarts the Facebook login when FacebookConfig.canStartLogin allows it.
 * Otherwise it shows dialog type 0 through DialogLauncher. Either way the current FBLoginActivity
 * then finishes.
 */
package com.teltario.lite.facebook.ui;

import android.content.DialogInterface;

import com.teltario.lite.facebook.g.DialogLauncher;
import com.teltario.lite.facebook.g.FacebookConfig;

class FBLoginRetryClickListener implements DialogInterface.OnClickListener {
    final FBLoginActivity activity;

    FBLoginRetryClickListener(FBLoginActivity activity) {
      this.activity = activity;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(FacebookConfig.canStartLogin(activity)){
    		FacebookConfig.startLogin(activity);
    	}else{
    		DialogLauncher lanuncher = new DialogLauncher();
    		lanuncher.showDialog(activity, 0);
    	}
		activity.finish();
	}
}
