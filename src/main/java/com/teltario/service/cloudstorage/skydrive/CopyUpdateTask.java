/*
 * Runs a copy request for the SkyDrive service off the calling thread. doInBackground hands off to
 * doWork, which takes the message and reply messenger stored by CloudTask and passes both to
 * service.copyFiles; that call does the copying and any replying.
 */
package com.teltario.service.cloudstorage.skydrive;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class CopyUpdateTask extends CloudTask {
	final SkyDriveService service;
	public CopyUpdateTask(final SkyDriveService service, MsgObj msg, final Messenger messanger) {
		super(msg, messanger);
		this.service = service;
	}

	protected Void doWork(Object... params) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : start CopyUpdateAsyncTask", 
				true);			
		MsgObj getMsg = getMsgObj();
		Messenger messanger = getMessenger();
		service.copyFiles(getMsg, messanger);
		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return doWork(params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : end CopyUpdateAsyncTask", 
				true);

		// Logs the end first, then leaves the rest of completion to CloudTask.
		super.onPostExecute(result);
	}
}
