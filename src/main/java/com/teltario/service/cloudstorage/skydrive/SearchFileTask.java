/*
 * Searches files for the SkyDrive service in the background. doInBackground delegates to doWork,
 * which takes the message and messenger stored by CloudTask and hands them to service.searchFiles;
 * that call sends any results back.
 */
package com.teltario.service.cloudstorage.skydrive;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class SearchFileTask extends CloudTask {
	final SkyDriveService service;
	public SearchFileTask(final SkyDriveService service, MsgObj msg, final Messenger messanger) {
		super(msg, messanger);
		this.service = service;
	}

	protected Void doWork(Object... params) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : start SearchFileAsyncTask", 
				true);			
		MsgObj getMsg = getMsgObj();
		Messenger messanger = getMessenger();
		service.searchFiles(getMsg, messanger);

		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return doWork(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : end SearchFileAsyncTask", 
				true);

		// Logs the end, then defers to CloudTask's completion handling.
		super.onPostExecute(result);
	}

}
