/*
 * Deletes each file or folder listed in the request on the cloud service from a background thread,
 * then posts one result message of type 112 to the client's handler. runInBackground first fetches
 * the API config. For each entry it points the config's parent folder at that entry, picks a file
 * or folder request from the directory flag and executes it. The first nonzero code is kept and
 * decides the reply, and it is also returned, so UserTask can tell its listener whether the task
 * succeeded.
 */
package com.teltario.service.cloudstorage.task;

import android.os.Messenger;
import android.util.Log;

import app.net.api.ApiConfig;
import app.net.api.core.error.ApiException;
import app.request.FileEntryRequest;
import app.request.FolderEntryRequest;
import com.teltario.service.cloudstorage.client.CloudClient;
import com.teltario.service.cloudstorage.client.ErrorCodeConverter;
import com.teltario.service.cloudstorage.client.HcConnection;
import com.teltario.service.cloudstorage.client.HcConstants;
import com.teltario.service.cloudstorage.client.HcOperationException;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.task.fsinfo.FsInfo;

public class DeleteFileTask extends MessengerTask {

	private static final boolean debugEnabled = HcConstants.enabled;
	/**
	 * Result code sent with the success callback; the constructor sets it to 1 and nothing here
	 * changes it.
	 */
	short resultCode;

	public DeleteFileTask(CloudClient cloudclient, MsgObj msgObj,
			Messenger messenger, HcConnection hcconnection) {
		super(cloudclient, msgObj, messenger, hcconnection);
		resultCode = 1;
	}

	int getMessageType() {
		// Used as the what field of both the success and the error messages this task posts to the
		// client handler.
		return 112;
	}

	protected Integer runInBackground(Object aobj[]) {
		int i = 0;
		if (debugEnabled) {
			Log.d("DeleteFile.java", "run DeleteFile.java");
		}
		MsgObj.FileObj afileobj[] = getMsgObj().getFileObjs();
		FsInfo afsinfo[] = new FsInfo[afileobj.length];
		try {
			ApiConfig apiconfig = getSession()
					.getApiConfig2(false);
			// With no API config no entry is tried and 6005 is returned either way, which UserTask
			// reports to its listener as a failure; the message carries 6004 only when the task
			// was cancelled.
			if (apiconfig == null) {
				if (isCancelled()) {
					sendErrorMessage(6004);
					return Integer.valueOf(6005);
				} else {
					sendErrorMessage(6005);
					return Integer.valueOf(6005);
				}
			}
			for (int j = 0; j < afsinfo.length; j++) {
				String s = afileobj[j].getFullPath();
				String s1 = afileobj[j].getFileName();
				String s2 = afileobj[j].getFileId();
				boolean flag = afileobj[j].getIsDirectory();
				if (debugEnabled) {
					Log.d("DeleteFile.java",
							(new StringBuilder())
									.append("call deleteFiles path: ")
									.append(s).append(" display: ").append(s1)
									.append(" entryId: ").append(s2)
									.append(" isDirectory: ").append(flag)
									.toString());
				}
				// The previous parent is kept before this entry's id and name replace it, so after
				// two or more entries the config points at the last entry and its prev fields at
				// the one before.
				apiconfig.prevParentFolderId = apiconfig.parentFolderId;
				apiconfig.prevParentName = apiconfig.parentName;
				apiconfig.parentFolderId = s2;
				apiconfig.parentName = s1;
				if (debugEnabled) {
					Log.d("DeleteFile.java",
							(new StringBuilder())
									.append("call deleteFiles parentName: ")
									.append(apiconfig.parentName)
									.append(" parentFolderId: ")
									.append(apiconfig.parentFolderId).toString());
				}
				afsinfo[j] = null;
				if (flag) {
					afsinfo[j] = new FsInfo(1, s1);
				} else {
					afsinfo[j] = new FsInfo(0, s1);
				}
				// name is overwritten with the entry id here, so the request is built from the id,
				// not the display name.
				afsinfo[j].name = s2;
				FileEntryRequest apirequest = null;
				if (afsinfo[j].status == 0) {
					apirequest = new FileEntryRequest(afsinfo[j].name);
				} else if (afsinfo[j].status == 1) {
					apirequest = new FolderEntryRequest(afsinfo[j].name);
				} else {
					Log.w("DeleteFile.java",
							"delete file but we get the entry type is invalid");
				}
				// previous holds the first nonzero code so far; with results 0, 218, 0 the
				// returned code is 218, and the later entries are still sent.
				int previous = i;
				try {
					i = ErrorCodeConverter.convertErrorCode(apirequest
							.execute(apiconfig).getStatus());
				} catch (ApiException apiexception) {
					// An API failure counts as 999 for this entry, and the loop goes on to the
					// next one.
					i = 999;
				}
				// These codes are only logged and do not end the loop. The first entry that fails
				// keeps its code, which is reported.
				switch (i) {
				case 2:
					if (debugEnabled) {
						Log.d("DeleteFile.java",
								"delete file but we get the msg: Authenticatioin Fail");
					}
					break;
				case 200:
					if (debugEnabled) {
						Log.d("DeleteFile.java",
								"delete file but we get the msg: Access Deny");
					}
					break;
				case 218:
					if (debugEnabled) {
						Log.d("DeleteFile.java",
								"delete file but we get the msg: Folder Not Found");
					}
					break;
				case 219:
					if (debugEnabled) {
						Log.d("DeleteFile.java",
								"delete file but we get the msg: File Not Found");
					}
					break;
				}
				if (debugEnabled) {
					Log.d("DeleteFile.java",
							(new StringBuilder())
									.append("delete file type: ")
									.append(afsinfo[j].status)
									.append(" get the response: ").append(i)
									.toString());
				}
				if (previous != 0) {
					i = previous;
				}
				// Each processed entry is handed to the request, so the last call is with the
				// final entry.
				getMsgObj().setFileObj(afileobj[j]);
			}

		} catch (HcOperationException hcoperationexception) {
			// Either catch stops the loop at the failing step; error 206 becomes 6005, which the
			// listener is told is a failure.
			if (hcoperationexception.getErrorCode() == 206) {
				i = 6005;
			} else {
				i = hcoperationexception.getErrorCode();
			}
			hcoperationexception.printStackTrace();
		} catch (NullPointerException nullpointerexception) {
			i = 999;
			nullpointerexception.printStackTrace();
		}
		if (debugEnabled) {
			Log.d("DeleteFile.java",
					(new StringBuilder()).append("errCode=").append(i)
							.append(",resultCode=").append(resultCode)
							.toString());
		}
		// A cancelled task sends 6004 whatever the outcome, but the real code is still returned.
		if (i == 0) {
			if (isCancelled()) {
				sendErrorMessage(6004);
			} else {
				sendCallbackMessage(resultCode);
			}
		} else if (isCancelled()) {
			sendErrorMessage(6004);
		} else {
			sendErrorMessage(i);
		}
		return Integer.valueOf(i);
	}

	protected Object doInBackground(Object aobj[]) {
		// AsyncTask runs this on a worker thread and passes the Integer to onPostExecute, or to
		// onCancelled if the task was cancelled.
		return runInBackground(aobj);
	}
}
