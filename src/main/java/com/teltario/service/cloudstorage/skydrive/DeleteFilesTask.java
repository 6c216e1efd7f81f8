/*
 * Runs a delete request for the SkyDrive service in the background. doInBackground delegates to
 * doWork, which takes the message and messenger stored by CloudTask and gives them to
 * service.deleteFiles; any reply comes from that call, not from this task.
 */
package com.teltario.service.cloudstorage.skydrive;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class DeleteFilesTask extends CloudTask {
	final SkyDriveService service;
	public DeleteFilesTask(final SkyDriveService service, MsgObj msg, final Messenger messanger) {
		super(msg, messanger);
		this.service = service;
	}

	protected Void doWork(Object... params) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : start DeleteFilesAsyncTask", 
				true);			
		MsgObj getMsg = getMsgObj();
		Messenger messanger = getMessenger();
		service.deleteFiles(getMsg, messanger);
		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return doWork(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : end DeleteFilesAsyncTask", 
				true);

		// Logs the end, then defers to CloudTask's completion handling.
		super.onPostExecute(result);
	}
}
