/*
 * Renames a file for the SkyDrive service in the background. doInBackground delegates to doWork,
 * which takes the message and messenger held by CloudTask and gives them to service.renameFile;
 * that call performs the rename and replies.
 */
package com.teltario.service.cloudstorage.skydrive;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class RenameFileTask extends CloudTask {
	final SkyDriveService service;
	public RenameFileTask(final SkyDriveService service, MsgObj msg, final Messenger messanger) {
		super(msg, messanger);
		this.service = service;
	}

	protected Void doWork(Object... params) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : start RenameFileAsyncTask", 
				true);			
		MsgObj getMsg = getMsgObj();
		Messenger messanger = getMessenger();
		service.renameFile(getMsg, messanger);
		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return doWork(params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : end RenameFileAsyncTask", 
				true);

		// Logs the end, then continues into CloudTask's completion handling.
		super.onPostExecute(result);
	}
}
