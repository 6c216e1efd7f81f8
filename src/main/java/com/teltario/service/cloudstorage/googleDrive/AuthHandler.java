/*
 * Handler on the authentication activity's side of a Messenger link that turns message 1005 into a
 * launch of the recovery Intent carried under "auth_intent".
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.teltario.service.cloudstorage.DebugLog;

public class AuthHandler extends Handler {
	final GoogleDriveAuthentication activity;
	private String tag = "Clienthandle";
	
	public AuthHandler(GoogleDriveAuthentication authentication) {
		super();
		activity = authentication;
	}

	
	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();
		switch (msg.what) {
		
		case 1005:
			Intent auth_intent = (Intent) b.getParcelable("auth_intent");
			DebugLog.logVerboseIf(tag, "start activity, receive Auth intent: " + auth_intent, true);
			// Request code 2 must match the only case that
			// GoogleDriveAuthentication.onActivityResult handles; any other code would be ignored
			// there.
			activity.startActivityForResult(auth_intent, 2);
			break;
		}
	}
}
