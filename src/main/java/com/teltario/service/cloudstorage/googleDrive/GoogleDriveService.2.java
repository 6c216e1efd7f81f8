package com.teltario.service.cloudstorage.googleDrive;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.ImageObj;
import com.google.a.a.c.v;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleDriveService extends TaskScheduler
{
	private final static String TAG	= "GoogleDriveService";

	/*
	 *
	 * Messenger and Related to communicate with Client
	 *
	 */
	private static Messenger	clientMessenger;
	/**
	 * Replies are posted through this handler rather than sent directly to replyTo.
	 */
	private Handler				handler;

	/**
	 * Gates the one-time 1004 auth message sent after the first successful thumbnail.
	 */
	private boolean				authNotified;

	/**
	 * Keyed by account name; holds the tasks queued for an account until resumeTasks resubmits or
	 * rejects them.
	 */
	private HashMap<String, TaskQueue>	accountStates;

	/* On result 1 the queued tasks are submitted again, otherwise each one is answered with error 108 */
	private void resumeTasks(String paramAccountName, int result)
	{
		DebugLog.logVerboseIf(TAG, "account: " + paramAccountName + "; " + "result: " + result, true);

		if (!accountStates.containsKey(paramAccountName)) {
			return;
		}

		TaskQueue state = accountStates.get(paramAccountName);

		if (state != null && state.getTasks() != null) {
			DebugLog.logVerboseIf(TAG, "preTaskManager is not null, " + state.getTasks().size(), true);
			if (result == 1) {
				int i = 1;
				for (CloudTask task:state.getTasks()) {
					DebugLog.logVerboseIf(TAG, "i: " + i, true);
					if (task instanceof Response104Task) {
						// Only the first entry of the queue is rebuilt as a new task with the same
						// message and reply target, and every later entry is resubmitted as the
						// same object. The counter includes thumbnail and file-URI entries, so for
						// a queue of [ThumbnailTask, Response104Task] the 104 task sees i == 2 and
						// nothing is rebuilt.
						if (i == 1) {
							submitPrimaryTask(new Response104Task(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof FileInfoTask) {
						if (i == 1) {
							submitPrimaryTask(new FileInfoTask(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof Response110Task) {
						if (i == 1) {
							submitPrimaryTask(new Response110Task(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof Response111Task) {
						if (i == 1) {
							submitPrimaryTask(new Response111Task(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof Response112Task) {
						if (i == 1) {
							submitPrimaryTask(new Response112Task(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof Response113Task) {
						if (i == 1) {
							submitPrimaryTask(new Response113Task(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof Response115Task) {
						if (i == 1) {
							submitPrimaryTask(new Response115Task(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof Response119Task) {
						if (i == 1) {
							submitPrimaryTask(new Response119Task(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof Response103Task) {
						if (i == 1) {
							submitPrimaryTask(new Response103Task(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof Response127Task) {
						if (i == 1) {
							submitPrimaryTask(new Response127Task(this, task.getMsgObj(), task.getMessenger()));
						} else
							submitPrimaryTask(task);
					} else if (task instanceof ThumbnailTask) {
						// Thumbnail and file-URI tasks go back through their entry methods instead
						// of the scheduler. A multi-file URI request is split again there.
						fetchThumbnails((Object) task.getMsgObj(), task.getMessenger());
					} else if (task instanceof FileUriTask) {
						getFileUri((Object) task.getMsgObj(), task.getMessenger());
					}
					i++;
				}
				state.setAuthorized(true);
			} else {
				// Each failed task gets a fresh MsgObj carrying its storage, files, request id,
				// task id and argument. The reply code follows the task type: FileInfoTask 106,
				// ThumbnailTask 107, FileUriTask 126, and the rest their own number. A task of any
				// other type gets no reply.
				for (CloudTask task:state.getTasks()) {
					if (task instanceof Response104Task) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 104, 108);
					} else if (task instanceof FileInfoTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 106, 108);
					} else if (task instanceof Response110Task) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 110, 108);
					} else if (task instanceof Response111Task) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 111, 108);
					} else if (task instanceof Response112Task) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 112, 108);
					} else if (task instanceof Response113Task) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 113, 108);
					} else if (task instanceof Response115Task) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 115, 108);
					} else if (task instanceof Response119Task) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 119, 108);
					} else if (task instanceof Response103Task) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 103, 108);
					} else if (task instanceof Response127Task) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 127, 108);
					} else if (task instanceof ThumbnailTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 107, 108);
					} else if (task instanceof FileUriTask) {
						MsgObj msg = new MsgObj(task.getMsgObj().getStorageObj());
						msg.setFileObjs(task.getMsgObj().getFileObjs());
						msg.setFileObj(task.getMsgObj().getFileObj());
						msg.setRequestId(task.getMsgObj().getRequestId());
						msg.setTaskId(task.getMsgObj().getTaskId());
						msg.setArgument(task.getMsgObj().getArgument());
						sendError(msg, task.getMessenger(), 126, 108);
					}
				}
			}
			DebugLog.logVerboseIf(TAG, "clear task list", true);
			// The queue is emptied in both branches, so each queued task is resubmitted or
			// answered once. Types matched by no branch are dropped here.
			state.getTasks().clear();
		}
		// The waiting flag is cleared even when the task list is null. For an account with no
		// entry the method returns earlier and leaves everything untouched.
		if (state != null) state.awaitingAuthorization = false;
	}

	/**
	 * Depth-first, each matching account's name becomes the token for the next level. An account
	 * reached through two paths is added twice.
	 */
	private void collectChildren(ArrayList<String> childAccounts, String fileId, List<AccountCredential> cloudAccountList)
	{
		for (int i = 0; i < cloudAccountList.size(); i++) {
			AccountCredential info = cloudAccountList.get(i);
			if (!info.matchesToken(fileId)) continue;
			childAccounts.add(info.getAccountName());
			collectChildren(childAccounts, info.getAccountName(), cloudAccountList);
		}
	}

	private Object getFileInfo(MsgObj msgObjCloudRequestFileInfo, Messenger replyTo)
	{
		/*
		 *
		 * INPUT : MsgObj(MsgObj.FileObj)
		 * OUTPUT: MsgObj(MsgObj.FileObj)
		 * 
		 */
		int errCode = 0;
		int retCode = -1;

		/* Input Data Type Check */
		FileObj in_paramFileObj = msgObjCloudRequestFileInfo.getFileObj();
		// A missing file or file id is answered with 106 and error 5 before any network call.
		if (in_paramFileObj == null) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
			sendError(msgObjCloudRequestFileInfo, replyTo, 106, 5);
			return null;
		}

		String fileId = in_paramFileObj.getFileId();
		if (fileId == null) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
			sendError(msgObjCloudRequestFileInfo, replyTo, 106, 5);
			return null;
		}

		com.google.a.b.a.a_2 driveService = createDriveService(msgObjCloudRequestFileInfo.getStorageObj().getAccountName());
		// With no drive service for the account, the request is answered with 999.
		if (driveService == null) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 999 ---------", true);
			sendError(msgObjCloudRequestFileInfo, replyTo, 106, 999);
			return null;
		}

		try {
			com.google.a.b.a.a.j driveItem = driveService.k().a(fileId).e();

			String fileName = driveItem.b();
			String fileURL = driveItem.n();
			boolean is2dirs = FileTreeBuilder.isFolder(driveItem);
			long fileSize = 0;
			if (driveItem.h() != null) fileSize = driveItem.h().longValue();
			String mime = "-WR";
			com.google.a.a.f.v modifyData = driveItem.l();
			long mtime = 0;
			if (modifyData != null) {
				mtime = modifyData.a();
			}
			// Folders get "DWR" and files keep "-WR".
			if (is2dirs) mime = "DWR";
			FileObj fileObj = new FileObj(driveItem.o(), in_paramFileObj.getParentPath(), is2dirs, fileSize, mtime, mime, false);
			fileObj.setMimeType(driveItem.i());
			// This reads the same field as fileURL, so the thumbnail flag is true exactly when a
			// file URL is present.
			fileObj.setHasThumbnail(driveItem.n() != null);
			fileObj.setFileName(fileName);
			fileObj.setFileUrl(fileURL);
			// The entry expires 18,000,000 ms (5 hours) after this moment.
			fileObj.setExpireTime(System.currentTimeMillis() + expiryMillis);
			Log.d(TAG, "EXPIRES TIME: " + (System.currentTimeMillis() + expiryMillis));

			// Only the first parent is used, and it costs a second request. If that request fails,
			// the whole call fails through the same catches.
			if (driveItem.m() != null && driveItem.m().size() > 0) {
				String parent_id = driveItem.m().get(0).a();
				com.google.a.b.a.a.j parentItem = driveService.k().a(parent_id).e();
				String parnet_mime = parentItem.o();
				fileObj.setParentId(parent_id);
				fileObj.setParentName(parnet_mime);
			}

			/* + Parsing Data */
			com.google.a.b.a.a.k imageData = driveItem.j();
			if (imageData != null) {
				// A missing width or height is sent as 0. ImageObj takes height first.
				int width = 0;
				int height = 0;
				if (imageData.c() != null) width = imageData.c().intValue();
				if (imageData.i() != null) height = imageData.i().intValue();
				ImageObj imageObj = new ImageObj(height, width);
				String rotate = imageData.a();
				String src = imageData.b();
				imageObj.setRotation(rotate);
				imageObj.setSource(src);
				com.google.a.b.a.a.l geoData = imageData.h();
				// Each coordinate is set only when the service returns it.
				if (geoData != null) {
					Double geoInfo = geoData.b();
					if (geoInfo != null)
						imageObj.setLatitude(geoInfo.doubleValue());
					geoInfo = geoData.c();
					if (geoInfo != null)
						imageObj.setLongitude(geoInfo.doubleValue());
					geoInfo = geoData.a();
					if (geoInfo != null)
						imageObj.setAltitude(geoInfo.doubleValue());
				}
				fileObj.setImageObj(imageObj);
			}
			com.google.a.a.f.v atimeData = driveItem.a();
			long atime = 0;
			if (atimeData != null) {
				atime = atimeData.a();
			}
			fileObj.setAccessTime(atime);
			/* - Parsing Data */

			/* Output Data Setting */
			msgObjCloudRequestFileInfo.setFileObj(fileObj);

			retCode = 1;
		} catch (com.google.a.a.b.a.a.b.a.e_2 e) {
			return e;
		} catch (com.google.a.a.b.b.c_2 e) {
			com.google.a.a.b.b.a_2 error = e.a();
			if (error != null) {
				int errCodeRec = error.a();
				String errMsgRec = error.b();
				DebugLog.logVerbose(TAG, "GoogleJsonResponseException" + ", errCode: " + errCodeRec + "; errMsg: " + errMsgRec);
				errCode = mapErrorCode(errCodeRec, errMsgRec);
			} else {
				errCode = 999;
			}
			retCode = -1;
		} catch (v e) {
			DebugLog.logVerbose(TAG, "HttpResponseException" + ", errCode: " + e.b() + "; errMsg: " + e.getMessage());
			errCode = 999;
			retCode = -1;
		} catch (IOException e) {
			e.printStackTrace();
			// I/O failures map to 206, and every other failure maps to 999.
			errCode = 206;
			retCode = -1;
		} catch (Exception e) {
			DebugLog.logTrace(TAG, e.toString());
			e.printStackTrace();
			errCode = 999;
			retCode = -1;
		}

		msgObjCloudRequestFileInfo.setResultCode(retCode);
		msgObjCloudRequestFileInfo.setErrorCode(errCode);
		Message msg = Message.obtain(null, 106, msgObjCloudRequestFileInfo);
		msg.replyTo = replyTo;
		DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
		DebugLog.logVerboseIf(TAG, "---------	errMsg: " + msgObjCloudRequestFileInfo.getErrorCode() + " ---------", true);
		handler.sendMessage(msg);

		// The result is null when an error was already sent, the exception for an auth failure, or
		// otherwise a Boolean that is true only when errCode is 0.
		return errCode == 0;
	}

	private void getFileUri(Object thisMsgObj, Messenger replyTo)
	{
		/*
		 *
		 * INPUT : MsgObj(List of MsgObj.FileObj)
		 * OUTPUT: MsgObj(MsgObj.FileObj)
		 * 
		 */

		MsgObj msgObj = (MsgObj) thisMsgObj;
		// An empty or missing file list is answered at once with 126 and error 5.
		if (msgObj.getFileObjs() == null || msgObj.getFileObjs().length == 0) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_URI", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
			sendError(msgObj, replyTo, 126, 5);

			return;
		}

		/* Separating Multi-Files */
		if (1 == msgObj.getFileObjs().length) {
			// A single file keeps the whole request. For several files, each task gets a new
			// MsgObj with only storage, request id, task id and that one file; the argument is not
			// carried over.
			submitTertiaryTask(new FileUriTask(this, msgObj, replyTo));
		} else {
			/* Iterate Files */
			for (int j = 0; j < msgObj.getFileObjs().length; j++) {
				MsgObj msgObjOut = new MsgObj(msgObj.getStorageObj());
				msgObjOut.setRequestId(msgObj.getRequestId());
				msgObjOut.setFileObjs(new FileObj[] { msgObj.getFileObjs()[j] });
				msgObjOut.setTaskId(msgObj.getTaskId());

				submitTertiaryTask(new FileUriTask(this, msgObjOut, replyTo));
			}
		}
	}

	final Object getThumbnail(MsgObj msgObj, Messenger replyTo)
	{
		FileObj[] files;
		// A single fileObj takes precedence over the fileObjs array.
		FileObj file = msgObj.getFileObj();
		if (file != null) {
			files = new FileObj[] { file };
		} else {
			files = msgObj.getFileObjs();
		}

		/*
		 *
		 * INPUT : MsgObj(List of MsgObj.FileObj)
		 * OUTPUT: MsgObj(MsgObj.FileObj)
		 * 
		 */
		int errCode = 0;
		int retCode = -1;

		if (files == null || files.length == 0) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
			sendError(msgObj, replyTo, 107, 5);
			return null;
		}

		com.google.a.b.a.a_2 driveService = createDriveService(msgObj.getStorageObj().getAccountName());
		if (driveService == null) {
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: 999 ---------", true);
			sendError(msgObj, replyTo, 107, 999);
			return null;
		}

		/* Iterate Files */
		for (int j = 0; j < files.length; j++) {
			// errCode is reset for each file, so the final return reports only the last file's
			// outcome.
			errCode = 0;
			if (files[j] == null || files[j].getFileId() == null) {
				DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
				DebugLog.logVerboseIf(TAG, "---------	errMsg: 5 ---------", true);
				// The invalid entry is written into the caller's MsgObj to build the error reply,
				// and it stays there after the loop.
				msgObj.setFileObj(files[j]);
				sendError(msgObj, replyTo, 107, 5);
				continue;
			}

			FileObj fileObj = FileObj.copy(files[j]);
			String fileId = fileObj.getFileId();
			// Each file is answered with its own message, so the client receives one 107 reply per
			// valid file.
			MsgObj msgObjEach = new MsgObj(msgObj.getStorageObj());
			msgObjEach.setTaskId(msgObj.getTaskId());
			msgObjEach.setArgument(msgObj.getArgument());

			/* + Parsing WebServices Data */
			try {
				com.google.a.b.a.a.j driveItem = driveService.k().a(fileId).e();
				Bitmap bitmap = null;
				String thumbnailURL = driveItem.n();
				// A file without a thumbnail URL counts as a success and is answered with no
				// bitmap.
				if (thumbnailURL != null) {
					com.google.a.a.c.h thumbnailUrl = new com.google.a.a.c.h(thumbnailURL);
					InputStream input = driveService.d().a(thumbnailUrl).o().g();
					// decodeStream gives null for data it cannot decode, which is reported as 999.
					bitmap = BitmapFactory.decodeStream(input);
					if (bitmap != null) {
						DebugLog.logVerboseIf(TAG, fileObj.getName() + " - setThumbnail : " + bitmap.getWidth() + " x " + bitmap.getHeight(), true);
						fileObj.setThumbnail(bitmap);
						retCode = 1;
					} else {
						errCode = 999;
						retCode = -1;
					}
				} else {
					DebugLog.logVerbose(TAG, "SOURCE IS NULL");
					retCode = 1;
				}

			} catch (com.google.a.a.b.a.a.b.a.e_2 e) {
				// Returning here stops the loop. Files before this one have already been answered,
				// and files after it get no reply.
				return e;
			} catch (com.google.a.a.b.b.c_2 e) {
				com.google.a.a.b.b.a_2 error = e.a();
				if (error != null) {
					int errCodeRec = error.a();
					String errMsgRec = error.b();
					DebugLog.logVerbose(TAG, "GoogleJsonResponseException" + ", errCode: " + errCodeRec + "; errMsg: " + errMsgRec);
					errCode = mapErrorCode(errCodeRec, errMsgRec);
				} else {
					errCode = 999;
				}
				retCode = -1;
			} catch (v e) {
				DebugLog.logVerbose(TAG, "HttpResponseException" + ", errCode: " + e.b() + "; errMsg: " + e.getMessage());
				errCode = 999;
				retCode = -1;
			} catch (IOException e) {
				e.printStackTrace();
				errCode = 206;
				retCode = -1;
			} catch (Exception e) {
				DebugLog.logTrace(TAG, e.toString());
				e.printStackTrace();
				errCode = 999;
				retCode = -1;
			}
			/* - Parsing WebServices Data */

			try {
				// Only the first successful thumbnail while authNotified is false sends the 1004
				// auth message. The flag is set before sending, so a failed send is not retried.
				if (retCode == 1 && !authNotified) {
					authNotified = true;
					Message authMsg = Message.obtain(null, 1004);
					Bundle b = new Bundle();
					b.putSerializable("auth_result", Integer.valueOf(1));
					b.putSerializable("account_name", msgObj.getStorageObj().getAccountName());
					authMsg.setData(b);
					try {
						// A failed send is only logged, and the thumbnail reply below is still
						// sent.
						clientMessenger.send(authMsg);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				}
			} catch (Exception e) {
				DebugLog.logTrace(TAG, e.toString());
				e.printStackTrace();
				errCode = 999;
			}

			/* Return the File Obj */
			msgObjEach.setResultCode(retCode);
			msgObjEach.setErrorCode(errCode);
			msgObjEach.setFileObj(fileObj);

			/* + Send Back */
			Message msg = Message.obtain(null, 107, msgObjEach);
			msg.replyTo = replyTo;
			DebugLog.logVerboseIf(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
			DebugLog.logVerboseIf(TAG, "---------	errMsg: " + msgObjEach.getErrorCode() + " ---------", true);
			handler.sendMessage(msg);
			/* - Send Back */
		}

		return errCode == 0;
	}

	public static Messenger getClientMessenger()
	{
		return clientMessenger;
	}

	/**
	 * 5 * 60 * 60 * 1000 = 18,000,000, which fits in an int before widening to long.
	 */
	private static long	expiryMillis	= 5 * 60 * 60 * 1000; // file entries expire after 5 hours
	static final String imageMimeTypes[] = { "image/gif", "image/png", "image/jpeg", "image/bmp" };

}
