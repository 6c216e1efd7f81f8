/*
 * Background task that passes its input message and reply messenger to the handler's
 * acknowledgeMove. doInBackground delegates to runInBackground, which logs a start marker, makes
 * the call and returns null. onPostExecute logs an end marker and then defers to CloudTask.
 */
package com.teltario.service.cloudstorage.api;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class SearchFileTask extends CloudTask {
	final CloudMessageHandler service;

	public SearchFileTask(CloudMessageHandler handler, MsgObj inputMsg,
			Messenger outputMsg) {
		super(inputMsg, outputMsg);
		service = handler;
	}

	protected Void runInBackground(Object... params) {
		DebugLog.logVerboseIf("AuCloudService",
				"AuCloudService : start SearchFileAsyncTask", true);
		MsgObj inputMsg = getMsgObj();
		Messenger outputMsg = getMessenger();
		// Despite the class name, this is the handler call that runs.
		service.acknowledgeMove(inputMsg, outputMsg);
		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runInBackground(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		DebugLog.logVerboseIf("AuCloudService",
				"AuCloudService : end SearchFileAsyncTask", true);
		super.onPostExecute(result);
	}
}
