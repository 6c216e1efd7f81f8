/*
 * Runs a file search as a CloudTask and picks which client search to run from the requested
 * FileObj. Either search receives the same message object and reply messenger. After CloudTask's
 * handling, a UserRecoverableAuthIOException result launches GoogleDriveAuthentication, either
 * directly or together with a 1005 message to the activity messenger.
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
 * Picks between two client searches by the requested folder and, on an UserRecoverableAuthIOException result, starts the
 * authentication flow.
 */
class SearchFileTask extends CloudTask {
	final GoogleDriveService client;

	public SearchFileTask(GoogleDriveService client, MsgObj msgobj, Messenger messenger) {
		super(msgobj, messenger);
		this.client = client;
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : start SearchFileAsyncTask", true);
		MsgObj msgobj = getMsgObj();
		Messenger messenger = getMessenger();
		
		// no file given, or it has no id or is the root folder
		if (msgobj.getFileObj() != null && (msgobj.getFileObj().getFileId() == null || msgobj.getFileObj().getFileId().equals("root")) || msgobj.getFileObj() == null) {
			// Since && binds tighter than ||, this branch runs when there is no FileObj, or its id
			// is null or "root". For example, an id of "root" comes here, while an id of "abc"
			// goes to searchFiles.
			return client.searchFiles2(msgobj, messenger);
		} else {
			return client.searchFiles(msgobj, messenger);
		}
	}
	
	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : end SearchFileAsyncTask", true);
		super.onPostExecute(result);
		
		if (result != null && result instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
			if (client.intent == null) {
				// The intent is built once per client and then shared by all tasks using that
				// client.
				client.intent = new Intent(client.context, GoogleDriveAuthentication.class);
			}
			Intent authIntent = (((com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException)result).getIntent());
			if (client.activityMessenger != null) {
				// NEW_TASK alone keeps the current task, since the activity messenger will deliver
				// the recovery intent.
				client.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				client.context.startActivity(client.intent);

				// Message 1005 carries the recovery intent under "auth_intent"; if sending throws
				// RemoteException, the exception is only printed.
				Message nextMsg = Message.obtain(null, 1005);
				Bundle nextBundle = new Bundle();
				nextBundle.putParcelable("auth_intent", authIntent);
				nextMsg.setData(nextBundle);
				try {
					client.activityMessenger.send(nextMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {		
				// With no messenger, CLEAR_TASK is added and the recovery intent is attached as
				// the "auth_intent" extra on the shared intent.
				client.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				client.intent.putExtra("auth_intent", authIntent);
				client.context.startActivity(client.intent);
			}
		}
	}
}
