/*
 * Background task that asks the service to handle a token-invalidation request for one MsgObj and
 * reply Messenger. The service call's outcome is not returned, so onPostExecute always receives
 * null and takes no authorization step.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetTokenInvalidateTask extends CloudTask {
	final GoogleDriveService service;
	
	public GetTokenInvalidateTask(GoogleDriveService googleDriveService,
								  MsgObj msgObj,
								  Messenger messenger) {
		super(msgObj, messenger);
		service = googleDriveService;
	}

	@Override
	protected Void doInBackground(Object... params) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : start GetIsTokenInvalidateAsyncTask", true);
		MsgObj msgObj = getMsgObj();
		Messenger messenger = getMessenger();
		service.handleTokenInvalidate(msgObj, messenger);
		return null; 
	}
	
	@Override
	protected void onPostExecute( Object param ) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : end GetIsTokenInvalidateAsyncTask", true);
  	  	super.onPostExecute(param);
	}
}
