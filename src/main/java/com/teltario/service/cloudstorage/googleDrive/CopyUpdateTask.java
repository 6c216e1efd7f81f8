/*
 * Background task that runs the service's copy operation for one request. doInBackground passes
 * the task's MsgObj and reply Messenger to copyFiles and returns its result, and onPostExecute
 * hands that result to the CloudTask base. Unlike the other tasks here, it has no branch for an
 * authorization exception.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class CopyUpdateTask extends CloudTask {
	final GoogleDriveService service;

	
	public CopyUpdateTask(GoogleDriveService googleDriveService,
						  MsgObj msgObj,
						  Messenger messenger) {
		super(msgObj, messenger);
		service = googleDriveService;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : start CopyUpdateAsyncTask", true);
		MsgObj msgObj = getMsgObj();
		Messenger messenger = getMessenger();
		return service.copyFiles(msgObj, messenger);
	}
	
	@Override
	protected void onPostExecute( Object param ) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : end CopyUpdateAsyncTask", true);
  	  	super.onPostExecute(param);
	}
}
