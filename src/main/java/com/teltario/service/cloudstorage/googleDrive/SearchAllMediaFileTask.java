/*
 * Runs a media-file search as a CloudTask. doInBackground forwards the message object and reply
 * messenger to client.searchAllMediaFiles and returns whatever it produces. onPostExecute first
 * lets CloudTask handle the result. If the result is a UserRecoverableAuthIOException, it then
 * opens GoogleDriveAuthentication.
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
 * Runs client.searchAllMediaFiles in the background and, on an UserRecoverableAuthIOException result, starts the
 * authentication flow on the main thread.
 */
class SearchAllMediaFileTask extends CloudTask {
	final GoogleDriveService client;
	
	public SearchAllMediaFileTask(GoogleDriveService client, MsgObj msgobj, Messenger messenger) {
		super(msgobj, messenger);
		this.client = client;
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : start SearchAllMediaFileAsyncTask", true);
		MsgObj msgobj = getMsgObj();
		Messenger messenger = getMessenger();
		return client.searchAllMediaFiles(msgobj, messenger);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : end SearchAllMediaFileAsyncTask", true);
		super.onPostExecute(result);
		
		// A null or non-UserRecoverableAuthIOException result needs nothing beyond CloudTask's handling.
		if (result != null && result instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
			if (client.intent == null) {
				// Created lazily and kept on the client, so later tasks on the same client reuse
				// this intent and any extras left on it.
				client.intent = new Intent(client.context, GoogleDriveAuthentication.class);
			}
			Intent authIntent = (((com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException)result).getIntent());
			if (client.activityMessenger != null) {
				// Only NEW_TASK here, which startActivity needs when client.context is not an
				// Activity; the existing task is kept.
				client.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				client.context.startActivity(client.intent);

				// The recovery intent goes to the activity side as message 1005 with the bundle
				// key "auth_intent"; a RemoteException is printed and not retried.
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
				// With no messenger to reach, the task is cleared and the recovery intent is put
				// on the launch intent as "auth_intent", overwriting a previous value.
				client.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				client.intent.putExtra("auth_intent", authIntent);
				client.context.startActivity(client.intent);
			}
		}
	}
}
