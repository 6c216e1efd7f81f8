/*
 * Loads a thumbnail for the SkyDrive service in the background. doInBackground delegates to
 * doWork, which takes the message and messenger from CloudTask and, unless the task was aborted,
 * passes them to service.loadThumbnail.
 */
package com.teltario.service.cloudstorage.skydrive;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFileThumbnailTask extends CloudTask {
	final SkyDriveService service;
	public GetFileThumbnailTask(final SkyDriveService service, MsgObj msg, final Messenger messanger) {
		super(msg, messanger);
		this.service = service;
	}

	protected Void doWork(Object... params) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : start GetFileThumbnailAsyncTask", 
				true);
		MsgObj getMsg = getMsgObj();
		Messenger messanger = getMessenger();

		// An aborted task still answers the requester, through sendError with codes 107 and 8,
		// instead of staying silent.
		if (isAborted()) {
			service.sendError(getMsg, messanger, 107, 8);			
		} else {
			service.loadThumbnail(getMsg, messanger);
		}

		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return doWork(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("SkyDriveService", "SkyDriveService : end GetFileThumbnailAsyncTask", 
				true);

		super.onPostExecute(result);
	}
}
