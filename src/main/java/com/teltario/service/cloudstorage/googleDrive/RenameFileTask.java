/*
 * Runs a rename request as a CloudTask. doInBackground passes the message object and reply
 * messenger to client.renameFile. After CloudTask's own handling, onPostExecute turns a
 * UserRecoverableAuthIOException result into a launch of GoogleDriveAuthentication.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

/**
 * Runs client.renameFile off the main thread, then starts the authentication activity when the
 * result is of type UserRecoverableAuthIOException.
 */
class RenameFileTask extends CloudTask {
	final GoogleDriveService client;

	public RenameFileTask(GoogleDriveService client, MsgObj msgobj, Messenger messenger) {
		super(msgobj, messenger);
		this.client = client;
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : start RenameFileAsyncTask", true);
		MsgObj msgobj = getMsgObj();
		Messenger messenger = getMessenger();
		return client.renameFile(msgobj, messenger);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : end RenameFileAsyncTask", true);
		super.onPostExecute(result);
		
		if (result != null && result instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
			// The launch intent is stored on the client and built only on first need, so every
			// task on that client reuses the same object.
			if (client.intent == null) {
				client.intent = new Intent(client.context, GoogleDriveAuthentication.class);
			}
			Intent authIntent = (((com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException)result).getIntent());
			if (client.activityMessenger != null) {
				// FLAG_ACTIVITY_NEW_TASK is what lets startActivity work from a context that is
				// not an Activity.
				client.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				client.context.startActivity(client.intent);

				// With an activity messenger, the auth intent travels as message 1005 in a bundle
				// under "auth_intent" instead of as an extra on the launch intent.
				Message nextMsg = Message.obtain(null, 1005);
				Bundle nextBundle = new Bundle();
				nextBundle.putParcelable("auth_intent", authIntent);
				nextMsg.setData(nextBundle);
				try {
					client.activityMessenger.send(nextMsg);
				} catch (RemoteException e) {
					// The activity has already started by now, so a failed send is only printed.
					e.printStackTrace();
				}
			} else {		
				// Without a messenger, CLEAR_TASK is added and the auth intent rides on the shared
				// launch intent, replacing any earlier "auth_intent" extra.
				client.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				client.intent.putExtra("auth_intent", authIntent);
				client.context.startActivity(client.intent);
			}
		}
	}
}
