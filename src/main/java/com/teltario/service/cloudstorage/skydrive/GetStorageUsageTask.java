/*
 * Queries storage usage for the SkyDrive service in the background. doInBackground delegates to
 * doWork, which takes the message and messenger held by CloudTask and passes them to
 * service.getStorageUsage; the reply comes from that call.
 */
package com.teltario.service.cloudstorage.skydrive;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetStorageUsageTask extends CloudTask {
	final SkyDriveService service;
	public GetStorageUsageTask(final SkyDriveService service, MsgObj msg, final Messenger messanger) {
		super(msg, messanger);
		this.service = service;
	}

	protected Void doWork(Object... params) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : start GetStorageUsageAsyncTask", 
				true);			
		MsgObj getMsg = getMsgObj();
		Messenger messanger = getMessenger();
		service.getStorageUsage(getMsg, messanger);

		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return doWork(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : end GetStorageUsageAsyncTask", 
				true);

		// Logs the end, then hands the null result to CloudTask's completion handling.
		super.onPostExecute(result);
	}
}
