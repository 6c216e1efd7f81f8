/*
 * Background task that fetches a file thumbnail through the service, unless the task was already
 * aborted. An aborted task reports an error through sendError with the codes 107 and 8 and returns
 * null. A UserRecoverableAuthIOException result triggers the consent flow in onPostExecute, which
 * delivers the recovery Intent to GoogleDriveAuthentication by message 1005 or by an "auth_intent"
 * extra.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

class GetFileThumbnailTask extends CloudTask {
	final GoogleDriveService service;
	
	public GetFileThumbnailTask(GoogleDriveService googleDriveService,
								MsgObj msgObj,
								Messenger messenger) {
		super(msgObj, messenger);
		service = googleDriveService;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : start GetFileThumbnailAsyncTask", true);
		MsgObj msgObj = getMsgObj();
		Messenger messenger = getMessenger();
		Object result = null;
		// The abort check happens on the worker thread just before the fetch; an abort after this
		// point does not stop getThumbnail.
		if(isAborted()){
			service.sendError(msgObj, messenger, 107, 8);
		}else{
			result = service.getThumbnail(msgObj, messenger);
		}
		// Null both after an abort and when the fetch has nothing to return, so onPostExecute then
		// skips the authorization branch.
		return result; 
	}
	
	@Override
	protected void onPostExecute( Object param ) {
		DebugLog.logVerboseIf("GoogleDriveService", "GoogleDriveService : end GetFileThumbnailAsyncTask", true);
  	  	super.onPostExecute(param);
  	  	if ( (null!=param) && param instanceof UserRecoverableAuthIOException) {
  	  		if (service.intent == null){
  	  			service.intent = new Intent(service.context, GoogleDriveAuthentication.class);
  	  		}
  	  		UserRecoverableAuthIOException eFile = (UserRecoverableAuthIOException) param;
  	  		Intent returnIntent = eFile.getIntent();
			// When a messenger is available, the activity handles the recovery intent through
			// AuthHandler rather than reading it as an extra.
			if(null != service.activityMessenger){
	  			service.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				service.context.startActivity(service.intent);
				Message msg = Message.obtain(null, 1005);
				Bundle data = new Bundle();
				data.putParcelable("auth_intent", returnIntent);
				msg.setData(data);
				try {
					service.activityMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
  	  		}else{
	  			// Without a messenger, the activity is started fresh in a cleared task and carries
	  			// the recovery intent as its extra.
	  			service.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	  			service.intent.putExtra("auth_intent", returnIntent);
	  			service.context.startActivity(service.intent);
  	  		}
  	  	}
	}
}
