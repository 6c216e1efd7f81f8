/*
 * Background task that fetches a thumbnail through the handler. If the task was already aborted,
 * it reports an error on the same messenger instead. Start and end markers are logged around the
 * work, and doInBackground always returns null.
 */
package com.teltario.service.cloudstorage.api;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFileThumbnailTask extends CloudTask {
	final CloudMessageHandler service;

	public GetFileThumbnailTask(CloudMessageHandler handler, MsgObj inputMsg,
			Messenger outputMsg) {
		super(inputMsg, outputMsg);
		service = handler;
	}

	protected Void runInBackground(Object... params) {
		DebugLog.logVerboseIf("AuCloudService",
				"AuCloudService : start GetFileThumbnailAsyncTask", true);
		MsgObj inputMsg = getMsgObj();
		Messenger outputMsg = getMessenger();
		// The abort state is checked only here, before the fetch begins. Both branches receive
		// outputMsg, so the reply still goes to the caller's messenger when the task is aborted.
		if (isAborted()) {
			service.sendError(inputMsg, outputMsg, 107, 8);
		} else {
			service.fetchFileThumbnail(inputMsg, outputMsg);
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runInBackground(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("AuCloudService",
				"AuCloudService : end GetFileThumbnailAsyncTask", true);
		super.onPostExecute(result);
	}
}
