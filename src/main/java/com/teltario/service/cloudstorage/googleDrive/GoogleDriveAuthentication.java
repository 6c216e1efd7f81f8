/*
 * Activity that runs the account-consent screen for the Drive service and reports its outcome
 * back. onCreate sends its own handler messenger to the service as message 1001, then either
 * launches the recovery intent from its "auth_intent" extra or waits for AuthHandler to receive
 * one via message 1005. Both paths use request code 2. onActivityResult maps the outcome to 1 or
 * 2, sends it with the account name as message 1002 and finishes. onDestroy then sends message
 * 1003.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.DebugLog;

public class GoogleDriveAuthentication extends Activity {
	private Messenger serviceMessenger = null;
	/**
	 * Built at construction, so it exists before onCreate sends it to the service.
	 */
	private Messenger handlerMessenger = new Messenger(new AuthHandler(this));
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		DebugLog.logVerboseIf("GoogleDriveAuthentication", "get Result: " + requestCode, true);
		switch(requestCode) {
		case 2:
			// Stays null when the result Intent or its extras are missing, and is sent to the
			// service as null in that case.
			String accountName = null;
			if (intent != null) {
				Bundle extra = intent.getExtras();
				if (extra != null) {
					accountName = extra.getString(AccountManager.KEY_ACCOUNT_NAME);
					DebugLog.logVerboseIf("GoogleDriveAuthentication", "account Name: "+accountName, true);
				}
			}
			
			// 1: authorized, 2: not authorized
			int authResult = -1;
			// Any result other than RESULT_OK, including a cancel, counts as not authorized.
			if (resultCode == RESULT_OK) {
				authResult = 1;
			} else {
				authResult = 2;
			}
			Message msg = Message.obtain(null,
										 1002);
			Bundle data = new Bundle();
			// Both values are stored as Serializable under auth_result and account_name, the keys
			// the service reads from message 1002.
			data.putSerializable("auth_result", authResult);
			data.putSerializable("account_name", accountName);
			msg.setData(data);
			try {
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// Finishing after the report leads to onDestroy, which sends message 1003.
			finish();
			DebugLog.logVerboseIf("GoogleDriveAuthentication", "AFTER finish" , true);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logVerboseIf("GoogleDriveAuthentication", "onCreate", true);
		
		// The service messenger is fetched once here and reused by onActivityResult and onDestroy.
		serviceMessenger = GoogleDriveService.getClientMessenger();
		Message msg = Message.obtain(null,
				 					 1001);
		Bundle data = new Bundle();
		// This gives the service a way to send message 1005 to AuthHandler while this activity is
		// alive.
		data.putParcelable("messenger", handlerMessenger);
		msg.setData(data);
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		if (savedInstanceState != null) {
			// Recreated: the auth screen is already open and its result arrives in onActivityResult.
		} else if ((getIntent().getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			// Reached only on a first start that was not opened from recent tasks; the consent
			// screen's result returns to onActivityResult with request code 2.
			Intent auth_intent = (Intent) getIntent().getParcelableExtra("auth_intent");
			DebugLog.logVerboseIf("GoogleDriveAuthentication", "start activity in onCreate, auth Intent: " + auth_intent, true);
			startActivityForResult(auth_intent, 2);
		} else {
			// A launch from the recent-tasks history starts no consent screen and closes the
			// activity at once.
			GoogleDriveAuthentication.this.finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Message 1003 carries no data; it is sent on every destroy, whether or not a result was
		// reported.
		Message msg = Message.obtain(null,
				 					 1003);
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		DebugLog.logVerboseIf("GoogleDriveAuthentication", "ON DESTROY" , true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
