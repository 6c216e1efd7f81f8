package com.teltario.service.cloudstorage.googleDrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.TaskScheduler;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.a.a.c.v;
import java.io.IOException;
import java.util.HashMap;

public class GoogleDriveService extends TaskScheduler {

	private final static String TAG = "GoogleDriveService";

	private static final long DEFAULT_EXPIRY_TIME_MILLISECONDS = 1000 * 60 * 60 * 5; // 5 hours

	private static long expiryMillis = DEFAULT_EXPIRY_TIME_MILLISECONDS;

	static final String[] IMAGE_MIME_TYPES = {"image/gif", "image/png", "image/jpeg", "image/bmp"};

	Messenger activityMessenger = null;
	private HashMap<String, TaskQueue> accountStates;

	Context context;
	private static Messenger clientMessenger;
	private Handler handler;
	private boolean authNotified = false;


	final Object handleStorageUsage(MsgObj mMsgObj, Messenger mMsgr) {
		int errMsg = 999;

		com.google.a.b.a.a_2 drvInst = null;
		drvInst = createDriveService(mMsgObj.getStorageObj().getAccountName());
		if (drvInst == null) {
			// send error code
			DebugLog.logVerbose(TAG,
					"GoogleDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			DebugLog.logVerbose(TAG, "---------\terrMsg: " + errMsg + " ---------", true);
			sendError(mMsgObj, mMsgr, 103, errMsg);
			return null;
		}

		com.google.a.b.a.a.a_2 result = null;
		try {
			result = drvInst.i().a().e();
			DebugLog.logVerbose(
					TAG,
					"Total quota : " + Formatter.formatFileSize(context, result.a())
							+ " , Used quota : "
							+ Formatter.formatFileSize(context, result.b()));

			Long res = result.a(); // total storage
			long encTotquota = res != null ? res.longValue() : 0;
			mMsgObj.getStorageObj().setTotalQuota(encTotquota);

			res = result.b(); // used storage
			long encUsequota = res != null ? res.longValue() : 0;
			mMsgObj.getStorageObj().setUsedQuota(encUsequota);

			errMsg = 0;
			mMsgObj.setResult(1);
		} catch (com.google.a.a.b.a.a.b.a.e_2 ex) {
			return ex;
		} catch (com.google.a.a.b.b.c_2 e) {
			com.google.a.a.b.b.a_2 details = e.a();

			if (details != null) {
				int code = details.a();
				String message = details.b();
				DebugLog.logVerbose(TAG,
						"GoogleJsonResponseException, errCode: " + code
								+ "; errMsg: " + message);

				errMsg = mapErrorCode(code, message);
			} else {
				errMsg = 999;
			}
			mMsgObj.setResult(-1);
		} catch(v ex) {
			DebugLog.logVerbose(TAG,
				"HttpResponseException, errCode: " + ex.b()+"; errMsg: "+ex.getMessage());

			mMsgObj.setResult(-1);
		} catch(IOException e) {
			e.printStackTrace();
			errMsg = 206;
			mMsgObj.setResult(-1);
		} catch(Exception ex) {
			DebugLog.logTrace(TAG, ex.toString());
			ex.printStackTrace();
				mMsgObj.setResult(-1);
		}

		// send data to the caller through Messenger
		mMsgObj.setErrMsg(errMsg);
		Message sender = Message.obtain(null, 103,
				mMsgObj);
		sender.replyTo = mMsgr;
		DebugLog.logVerbose(TAG,
				"GoogleDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
		DebugLog.logVerbose(TAG, "---------\terrMsg: " + mMsgObj.getErrMsg() + " ---------", true);
		handler.sendMessage(sender);

		if (errMsg != 0)
			return false;

		return true;
	}

	final Object handleFileUri(MsgObj mMsgObj, Messenger mMsgr) {
		int errMsg = 0;

		MsgObj.FileObj[] fList = mMsgObj.getFileObjs();
		if (fList == null || fList.length == 0) {
			// send error code
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI",
					true);
			DebugLog.logVerbose(TAG, "---------\terrMsg: " + 5
					+ " ---------", true);
			sendError(mMsgObj, mMsgr, 126,
					5);
			return null;
		}

		com.google.a.b.a.a_2 drvInst = null;
		drvInst = createDriveService(mMsgObj.getStorageObj().getAccountName());
		if (drvInst == null) {
			// send error code
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI",
					true);
			DebugLog.logVerbose(TAG, "---------\terrMsg: " + 999 + " ---------", true);
			sendError(mMsgObj, mMsgr, 126, 999);
			return null;
		}

		com.google.a.b.a.a.j resp = null;
		for (int i = 0; i < fList.length; i++) {
			errMsg = 0;

			MsgObj.FileObj fi = fList[i];
			if (fi == null || fi.getFileId() == null) {
				// send error code
				DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI",
						true);
				DebugLog.logVerbose(TAG, "---------\terrMsg: " + 5
						+ " ---------", true);
				
				mMsgObj.setFileObj(fi);
				sendError(mMsgObj, mMsgr, 126,
						5);
				continue;
			}

			String fid = fi.getFileId();
			MsgObj sentMsg = new MsgObj(mMsgObj.getStorageObj());
			sentMsg.setTaskId(mMsgObj.getTaskId());
			int result = -1;

			try {
				resp = drvInst.k().a(fid).e();

				// get the download url and mime type from google drive
				String downloadUrl = resp.b();
				String mimeType = resp.n();
				fi.setFileUri(downloadUrl);
				fi.setMimeType(mimeType);

				long currTimeMillis = System.currentTimeMillis();
				fi.setExpireTime(currTimeMillis + expiryMillis);
				Log.d(TAG, "EXPIRES TIME: " + fi.getExpireTime());

				result = 1;

				// report the authorized account once
				if (!authNotified) {
					authNotified = true;
					Message message = Message.obtain(null, 1004);
					Bundle bundle = new Bundle();

					bundle.putSerializable("auth_result", 1);
					bundle.putSerializable("account_name", mMsgObj.getStorageObj().getAccountName());
					message.setData(bundle);

					try {
						clientMessenger.send(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} catch (com.google.a.a.b.a.a.b.a.e_2 ex) {
				return ex;
			} catch (com.google.a.a.b.b.c_2 e) {
				DebugLog.logTrace(TAG, e.toString());
				com.google.a.a.b.b.a_2 details = e.a();
				if (details != null) {
					int code = details.a();
					String message = details.b();
					DebugLog.logVerbose(TAG, "GoogleJsonResponseException, errCode: "
							+ code + "; errMsg: " + message);

					errMsg = mapErrorCode(code, message);
				} else {
					errMsg = 999;
				}
			} catch(v ex) {
				DebugLog.logVerbose(TAG,
					"HttpResponseException, errCode: " + ex.b()+"; errMsg: "+ex.getMessage());
				
				errMsg = 999;
			} catch(IOException e) {
				e.printStackTrace();
				errMsg = 206;
			} catch(Exception ex) {
				DebugLog.logTrace(TAG, ex.toString());
				ex.printStackTrace();

				errMsg = 999;
			}

			// send data to the caller through Messenger
			sentMsg.setResult(result);
			sentMsg.setErrMsg(errMsg);
			sentMsg.setFileObj(fi);
			Message sender = Message.obtain(null, 126, sentMsg);
			sender.replyTo = mMsgr;
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_FILE_URI",
					true);
			DebugLog.logVerbose(TAG, "---------\terrMsg: " + sentMsg.getErrMsg() + " ---------", true);
			handler.sendMessage(sender);
		}

		if (errMsg != 0)
			return false;

		return true;
	}
	
	final void handleTokenInvalidate(MsgObj mMsgObj, Messenger mMsgr) {
		int errMsg = 202;
		DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_CLOUD_RESPONE_IS_TOKEN_INVALIDATE", true);
		DebugLog.logVerbose(TAG, "---------\terrMsg: " + errMsg + " ---------", true);
		sendError(mMsgObj, mMsgr, 127, errMsg);
	}

	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message msg) {
		TaskQueue task;
		CloudTask newTask;
		String account = null;

		MsgObj mMsgObj = (MsgObj) msg.obj;
		if (mMsgObj != null)
			account = mMsgObj.getStorageObj().getAccountName();

		switch (msg.what) {
		case 6:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_FOLDER_LIST",
					true);
			newTask = new GetFolderTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case 8:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_FILE_INFO",
					true);
			newTask = new GetFileInfoTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account,
						true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case 9:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_FILE_THUMBNAIL", true);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized()) {
					DebugLog.logVerbose(TAG, "sure the account: " + account + " has authorization", true);

					fetchThumbnails(msg.obj, msg.replyTo);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: " + account + " has authorization", true);
					task.addTask(new GetFileThumbnailTask(this, (MsgObj) msg.obj, msg.replyTo));
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(new GetFileThumbnailTask(this, (MsgObj) msg.obj, msg.replyTo));
				accountStates.put(account, task);
			}
			break;
		case 12:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
			newTask = new CopyUpdateTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case 14:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_CREATE_FOLDER", true);
			newTask = new CreateFolderTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case 15:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_DELETE_FILES", true);
			newTask = new DeleteFilesTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case 16:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_RENAME_FILE", true);
			newTask = new RenameFileTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case 17:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_STORAGE_USAGE", true);
			newTask = new GetStorageUsageTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case 18:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_SEARCH_FILES", true);
			newTask = new SearchFileTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case 24:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
			newTask = new SearchAllMediaFileTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
		case 26:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_FILE_URI", true);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized()) {
					DebugLog.logVerbose(TAG, "sure the account: " + account + " has authorization", true);

					getFileUri(msg.obj, msg.replyTo);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: " + account + " has authorization", true);
					task.addTask(new GetFileUriTask(this, (MsgObj) msg.obj, msg.replyTo));
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(new GetFileUriTask(this, (MsgObj) msg.obj, msg.replyTo));
				accountStates.put(account, task);
			}
			break;
		case 30:
			DebugLog.logVerbose(TAG, "GoogleDriveService : MSG_REQUEST_IS_TOKEN_INVALIDATE", true);
			newTask = new GetTokenInvalidateTask(this, (MsgObj) msg.obj, msg.replyTo);
			if (accountStates.containsKey(account)) {
				task = accountStates.get(account);
				if (task.isAuthorized() == true) {
					DebugLog.logVerbose(TAG, "sure the account: " + account
							+ " has authorization", true);

					submitPrimaryTask(newTask);
				} else {
					DebugLog.logVerbose(TAG, "not sure whether the account: "
							+ account + " has authorization", true);
					task.addTask(newTask);
				}
			} else {
				DebugLog.logVerbose(TAG, "initialize account: " + account, true);
				task = new TaskQueue(this, account);
				task.addTask(newTask);
				accountStates.put(account, task);
			}
			break;
			case 1002:
				Bundle data = msg.getData();
				int authResult = (Integer)data.getSerializable("auth_result");
				String accountName = (String) data.getSerializable("account_name");
				DebugLog.logVerbose(TAG, "RESULT: " + authResult, true);
				DebugLog.logVerbose(TAG, "account: " + accountName, true);
				resumeTasks(accountName, authResult);
				break;
			case 1001:
				Messenger clientMessenger = null;
				Bundle newData = msg.getData();
				clientMessenger = (Messenger) newData.getParcelable("messenger");
				activityMessenger = clientMessenger;
				Log.d(TAG, "GET FAKE ACTIVITY MESSENGER");
				break;
			case 1003:
				activityMessenger = null;
				break;
			case 1004:
				Bundle authData = msg.getData();
				int result = (Integer)authData.getSerializable("auth_result");
				String name = (String) authData.getSerializable("account_name");
				DebugLog.logVerbose(TAG, "RESULT: " + result, true);
				DebugLog.logVerbose(TAG, "account: " + name, true);

				if (accountStates.containsKey(name)) {
					task = accountStates.get(name);
					if (task != null) {
						task.setAuthorized(true);
						if (task.getAccount() != null) {
							// run the queued tasks of the now authorized account
							while (task.peekTask() != null) {
								newTask = task.peekTask();
								if (newTask instanceof GetFileThumbnailTask) {
									fetchThumbnails(newTask.getMsgObj(), newTask.getMessenger());
								} else if (newTask instanceof GetFileUriTask) {
									getFileUri(newTask.getMsgObj(), newTask.getMessenger());
								} else {
									submitPrimaryTask(newTask);
								}
								task.removeTask(newTask);
							}
						}
					}
				}

				break;
		default:
			super.handleMessage(msg);
		}
	}
}
