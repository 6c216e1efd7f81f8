/*
 * Background task that passes its input message and reply messenger to the handler's
 * fetchFolderList. doInBackground delegates to runInBackground, which logs a start marker, makes
 * the call and returns null. onPostExecute logs an end marker and then defers to CloudTask.
 */
package com.teltario.service.cloudstorage.api;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFolderTask extends CloudTask {
	final CloudMessageHandler service;

	/**
	 * The constructor only stores its inputs, and any work waits until the base class runs
	 * doInBackground.
	 */
	public GetFolderTask(CloudMessageHandler handler, MsgObj inputMsg,
			Messenger outputMsg) {
		super(inputMsg, outputMsg);
		service = handler;
	}

	protected Void runInBackground(Object... params) {
		DebugLog.logVerboseIf("AuCloudService",
				"AuCloudService : start GetFolderAsyncTask", true);
		MsgObj inputMsg = getMsgObj();
		Messenger outputMsg = getMessenger();
		service.fetchFolderList(inputMsg, outputMsg);
		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runInBackground(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("AuCloudService",
				"AuCloudService : end GetFolderAsyncTask", true);
		super.onPostExecute(result);
	}
}
