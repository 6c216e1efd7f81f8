/*
 * Refreshes file URIs for the SkyDrive service in the background. doInBackground delegates to
 * doWork, which takes the message and messenger stored by CloudTask and passes them to
 * service.refreshFileUris; that call does the work and any replying.
 */
package com.teltario.service.cloudstorage.skydrive;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFileUriTask extends CloudTask {
	final SkyDriveService service;
	public GetFileUriTask(final SkyDriveService service, MsgObj msg, final Messenger messanger) {
		super(msg, messanger);
		this.service = service;
	}

	protected Void doWork(Object... params) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : start GetFileUriAsyncTask", 
				true);
		MsgObj getMsg = getMsgObj();
		Messenger messanger = getMessenger();

		service.refreshFileUris(getMsg, messanger);

		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return doWork(params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : end GetFileUriAsyncTask", 
				true);

		// Logs the end, then hands off to CloudTask's completion handling.
		super.onPostExecute(result);
	}
}
