/*
 * Routes file transfer requests from a service Handler to the CloudBase backend chosen by storage
 * type. It then spreads each backend's progress and state events to three places: notification
 * messages on uiHandler, broadcasts for a progress activity, and MsgObj replies posted to the
 * service handler with the requester's Messenger. init must run before any handle method: it
 * stores the context and service handler, opens the cache, registers this object as listener on
 * every backend, binds the handler to them and registers the broadcast receivers. Request methods
 * unpack a MsgObj from the Message bundle, pick the backend and pass the Message on. destroy
 * reverses the registrations, sends one clearing message per service id and closes the cache.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.StringRes;
import com.teltario.service.cloudstorage.client.HomeCloudManager;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.util.ArrayList;

/**
 * Single shared object, made lazily by getInstance; as a CloudBaseListener it receives each
 * backend's callbacks once attachHandlers has registered it.
 */
public class DownloadAndUploadManager implements CloudBaseListener {
	static final String TAG = "DownloadAndUploadManager";
	static final boolean DEBUG = DebugConfig.debugEnabled;
	/**
	 * getInstance checks and assigns this without locking.
	 */
	private static DownloadAndUploadManager instance = null;

	/**
	 * Decides which broadcasts broadcastToProgressInfoActivity sends: while false, only the
	 * complete action goes out. No method in this class sets it; other classes in the package can.
	 */
	Boolean isActivityVisible = false;
	/**
	 * init sets this true and destroy sets it false.
	 */
	Boolean isRunning = true;
	/**
	 * When true, broadcasts for tasks whose getId() is 6 get the transfer speed appended to their
	 * description.
	 */
	Boolean showSpeed = false;
	Context context = null;
	/**
	 * Destination of every reply and backend message; null until init, and while null respond and
	 * onMessage only log.
	 */
	private Handler serviceHandler = null;

	PendingIntent pendingIntent = null;
	NotificationManager notificationManager = null;
	NotificationCompat.Builder notificationBuilder = null;

	/**
	 * Receives the notification update messages built by sendTaskUpdate and destroy: a what code
	 * plus a bundle of task fields.
	 */
	private Handler uiHandler = new NotificationHandler(this);

	/**
	 * These start as UNKNOWN and are package-visible; no method in this class changes them.
	 */
	NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
	NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;
	NetworkInfo.State ethernetState = NetworkInfo.State.UNKNOWN;

	private DownloadAndUploadManager() {
	}

	public static DownloadAndUploadManager getInstance() {
		if (instance == null) {
			instance = new DownloadAndUploadManager();
		}
		return instance;
	}

	/**
	 * Wraps msgObj as the obj of a new Message, copies the requester's Messenger into replyTo and
	 * posts it to serviceHandler. Example: handleUpload failures pass taskType 1, so what is 108;
	 * handleDownload passes 0, and any value other than 1 gives 109.
	 */
	private void respond(final MsgObj msgObj, final int taskType, final Messenger replyTo) {
		// 108 answers upload requests, 109 answers download requests
		int what;
		if (taskType == 1) {
			what = 108;
		} else {
			what = 109;
		}
		if (DEBUG) Log.d(TAG, "responseToCloudStorageService" + " what:" + what);
		Message msg = Message.obtain(null, what, msgObj);
		msg.replyTo = replyTo;

		if (serviceHandler != null) {
			serviceHandler.sendMessage(msg);
		} else {
			if (DEBUG) Log.d(TAG, "responseToCloudStorageService mCloudStorageServiceMessenger is null and can't send message");
		}
	}

	/**
	 * Looks up the backend by storage type id and calls downloadFile with the task id; an unknown
	 * id does nothing.
	 */
	void dispatchTaskById(String taskId, final int id) {
		CloudBase cloudbase = CloudServices.getServiceById(id);
		if (cloudbase != null) {
			cloudbase.downloadFile(taskId);
		}
	}

	/**
	 * Walks a folder tree and sends ACTION_MEDIA_SCANNER_SCAN_FILE for each regular file so the
	 * media scanner indexes it. A path that is not a directory sends nothing. Each recursive call
	 * has its own catch, so an exception ends only the folder level where it occurs, and the
	 * parent goes on with its remaining entries.
	 */
	private void scanFolder(String folderPath, Context context) {
		try {
			Log.d(TAG, "folderPath:" + folderPath);
			File file = new File(folderPath);
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					File newFile = files[i];
					if (newFile.isFile()) {
						final Uri data = Uri.fromFile(newFile);
						Log.d(TAG, "data.getPath():" + data.getPath());
						context.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
					} else {
						// Anything that is not a regular file is treated as a folder and scanned
						// in turn.
						scanFolder(newFile.getAbsolutePath(), context);
					}
				}
			} else {
				Log.d(TAG, "file.isFile()");
				final Uri data = Uri.parse("file://" + file);
				Log.d(TAG, "data.getPath():" + data.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "folderScan Exception:" + e.toString());
		}
	}

	/**
	 * Looks up the backend by storage type id and passes the task id to setTargetPath.
	 * handleCancel is the caller in this class. An unknown id does nothing.
	 */
	void cancelTask(String path, final String groupId, final int id) {
		CloudBase cloudbase = CloudServices.getServiceById(id);
		if (cloudbase != null) {
			cloudbase.setTargetPath(path);
		}
	}

	/**
	 * Looks up the backend and calls deleteFile with the task id; an unknown id is ignored.
	 */
	final void pauseTaskById(String taskId, final int id) {
		CloudBase cloudbase = CloudServices.getServiceById(id);
		if (cloudbase != null) {
			cloudbase.deleteFile(taskId);
		}
	}

	/**
	 * Returns null when the message is null, has no bundle, or the bundle has no entry under the
	 * key.
	 */
	private MsgObj getMsgObj(final Message msg){
		MsgObj msgObj = null;
		if (msg != null) {
			Bundle data = msg.getData();
			if (data != null) {
				// The bundle must know MsgObj's class loader before getParcelable, or it cannot
				// create the Parcelable class when unparcelling.
				data.setClassLoader(MsgObj.class.getClassLoader());
				msgObj = data.getParcelable("bundle_key_msgobj");
			}
		}
		return msgObj;
	}
	/**
	 * Calls onPause with the stored context on every backend; onConfigurationChanged is its
	 * caller.
	 */
	private void notifyUnfinishTasks() {
		Log.d(TAG, "getUnfinishTask");
		ArrayList<CloudBase> services = CloudServices.getAllServices();
		for (int i = 0; i < services.size(); i++) {
			services.get(i).onPause(context);
		}
	}
	/**
	 * Needs context and serviceHandler, which is why init assigns both before calling it. Each
	 * backend gets this object as listener and the application context with the service handler.
	 */
	private void attachHandlers() {
		ArrayList<CloudBase> services = CloudServices.getAllServices();
		for (int i = 0; i < services.size(); i++) {
			CloudBase cloudbase = services.get(i);
			cloudbase.addListener(DownloadAndUploadManager.this);
			cloudbase.bindHandler(context.getApplicationContext(), serviceHandler);
		}
	}
	/**
	 * Removes only the listener; the handler bound in attachHandlers is left as is.
	 */
	private void detachHandlers() {
		ArrayList<CloudBase> services = CloudServices.getAllServices();
		for (int i = 0; i < services.size(); i++) {
			services.get(i).removeListener(DownloadAndUploadManager.this);
		}
	}
	/**
	 * Calls onDestroy on every registered backend.
	 */
	final void stopAllTasks() {
		ArrayList<CloudBase> services = CloudServices.getAllServices();
		for (int i = 0; i < services.size(); i++) {
			services.get(i).onDestroy();
		}
	}
	/**
	 * Calls onStart with the stored context on every backend. It logs the same tag text as
	 * notifyUnfinishTasks.
	 */
	final void queryUnfinishTasks() {
		Log.d(TAG, "getUnfinishTask");
		ArrayList<CloudBase> services = CloudServices.getAllServices();
		for (int i = 0; i < services.size(); i++) {
			services.get(i).onStart(context);
		}
	}
	/**
	 * Posts a notification update to uiHandler, but only when the task's group reports
	 * isShowNotification() false; otherwise it sends nothing. Callers pass type 0 for state 1, 1
	 * for progress, 2 for completion or state 2, and 3 for failure. That type becomes the
	 * message's what.
	 */
	public void sendTaskUpdate(int type, TaskInfo task, int progress, String detail) {
		if(!task.getTaskGroup().isShowNotification()){
			Message m = uiHandler.obtainMessage();
			m.what = type;
			Bundle bundle = new Bundle();
			bundle.putString("taskId", task.getTaskId());
			bundle.putInt("type", task.getId());
			bundle.putInt("progress", progress);
			bundle.putString("fileName", task.getFileName());
			bundle.putInt("tasktype", task.getStorageType());
			bundle.putInt("status", task.getState());
			bundle.putString("description", detail);
			bundle.putString("groupId", task.getTaskGroup().getUuid());
			bundle.putInt("file_counter", task.getTaskGroup().getFileCount());
			// current_file is one-based: getCurrentIndex() 0 in a group of 3 gives current_file 1
			// and file_counter 3.
			bundle.putInt("current_file", task.getTaskGroup().getCurrentIndex()+1);
			bundle.putInt("netType", task.getTaskGroup().getNetType());
			// Uses the label found for the group's package name when there is one, else the
			// group's stored app name.
			String appLabel = CloudServices.getStorageLabel(context, task.getTaskGroup().getPackageName());
			if(appLabel == null){
				bundle.putString("app_name", task.getTaskGroup().getAppName());
			}else{
				bundle.putString("app_name", appLabel);
			}
			bundle.putLong("speed", task.getDuration());
			m.setData(bundle);
			m.sendToTarget();
		}
    }
	/**
	 * Order matters: attachHandlers and registerReceivers read context and serviceHandler, so both
	 * are assigned first. The cache is opened before any backend is bound.
	 */
	public void init(Context context, Handler serviceHandler) {
		this.context = context;
		this.serviceHandler = serviceHandler;
		isRunning = true;
		DownloadUploadCache.getInstance().init(this.context);
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this.context);
		attachHandlers();
		registerReceivers();
	}
	/**
	 * A request without a MsgObj or replyTo is dropped with a log, since no reply could reach
	 * anyone. A missing storageObj, or a HomeCloud request without credentials or a session, gets
	 * a reply with status -1 and error 5 (what 109). An unknown storage type gets only a log and
	 * no reply.
	 */
	public void handleDownload(final Message msg) {
		Log.d(TAG, "download");
		MsgObj msgObj = getMsgObj(msg);
		if (msgObj == null) {
			Log.e(TAG, "download msgObj == null");
			return;
		}
		if (msg.replyTo == null) {
			Log.e(TAG, "download msg.replyTo == null");
			return;
		}
		if (msgObj.getStorageObj() == null) {
			Log.e(TAG, "download storageObj == null");
			msgObj.setStatus(-1);
			msgObj.setErrorCode(5);
			respond(msgObj, 0, msg.replyTo);
			return;
		}
		CloudBase cloudbase = null;
		cloudbase = CloudServices.getServiceById(msgObj.getStorageObj().getStorageType());

		if (cloudbase != null) {
			try {
				if (DEBUG) Log.d(TAG, "download StorageType:" + msgObj.getStorageObj().getStorageType());
				// HomeCloud backends need a session opened through HomeCloudManager with the
				// account name and auth token before the request is passed on.
				if (cloudbase instanceof HomeCloud) {
					if (msgObj.getStorageObj().getAuthToken() == null
						|| msgObj.getStorageObj().getAccountName() == null){
						msgObj.setStatus(-1);
						msgObj.setErrorCode(5);
						respond(msgObj, 0, msg.replyTo);
						return;
					}
					String account = msgObj.getStorageObj().getAccountName();
					String uri = msgObj.getStorageObj().getAuthToken().toString();
					if (!HomeCloudManager.getInstance().initSession(account, uri,  serviceHandler)) {
						msgObj.setStatus(-1);
						msgObj.setErrorCode(5);
						respond(msgObj, 0, msg.replyTo);
						return;
					}
				}
				// Download requests go to handleRequest; uploads use handleCommand instead.
				cloudbase.handleRequest(context, msg);
			} catch (Exception e) {
				Log.e(TAG, "download exception");
				msgObj.setStatus(-1);
				respond(msgObj, 0, msg.replyTo);
			}
		} else {
			Log.e(TAG, "CloudHandler Type = " + msgObj.getStorageObj().getStorageType() + " , is null");
		}
	}
	/**
	 * Passes the backend's MsgObj through unchanged as what 130, keeping the backend's replyTo.
	 */
	@Override
	public void onMessage(CloudBase cloudbase, final MsgObj msgObj, final Messenger replyTo) {
		if (DEBUG) Log.d(TAG, "onResponseQueryUnFinishTask");
		final Message msg = Message.obtain(null, 130, msgObj);
		msg.replyTo = replyTo;
    	if (serviceHandler != null) {
			serviceHandler.sendMessage(msg);
        } else {
			if (DEBUG) Log.d(TAG, "responseToCloudStorageService mCloudStorageServiceMessenger is null and can't send message");
        }
	}
	/**
	 * Marks the MsgObj as failed with the given code and answers through respond, so taskType 1
	 * gives what 108. If either msgObj or replyTo is missing, it only logs.
	 */
	@Override
	public void onMessageArgs(CloudBase cloudbase, final MsgObj msgObj, final Messenger replyTo, final int taskType, final int errorCode, final String errorString) {
		if (DEBUG) Log.d(TAG, "onAddTaskError taskType:" + taskType + " errorCode:" + errorCode + " errorString:" + errorString);
		if (msgObj != null && replyTo != null) {
			msgObj.setErrorCode(errorCode);
			msgObj.setStatus(-1);
			respond(msgObj, taskType, replyTo);
		} else {
			Log.e(TAG, "onAddTaskError msgObj is" + msgObj);
			Log.e(TAG, "onAddTaskError replyTo is" + replyTo);
		}		
	}
	/**
	 * Sends only the responseUnFinishTask broadcast: no notification and no reply. State 6
	 * replaces the percent text with a failure string, the download one for storage type 0 and the
	 * upload one otherwise.
	 */
	@Override
	public void onProgress(CloudBase cloudbase, TaskInfo task, double transferred) {
		if (DEBUG) Log.d(TAG, "onResponseUnFinishTask process:" + transferred + " task.getTaskType():" + task.getTaskGroup().getUuid());
		if (DEBUG) Log.d(TAG, "TaskId:" + task.getTaskId() + " StorageType:" + task.getId() + " FileName:" + task.getFileName());
		if (DEBUG) Log.d(TAG, "speed:" + task.getDuration());
		int progress = 0;
		// Integer percent, truncated: 512 of 2048 gives 25. With totalSize 0 the guard keeps 0
		// instead of the value an int cast of an infinite or NaN quotient would give.
		if (task.totalSize != 0) {
			progress = (int) (transferred * 100 / task.totalSize);
		}
		if (task.getState() == 6) {
			if (task.getStorageType() == 0) {
				broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, progress, context.getString(StringRes.download_fail));
			}else{
				broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, progress, context.getString(StringRes.upload_fail));
			}
		} else {
			broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, progress, progress + "%");
		}
	}
	/**
	 * Handles in-flight progress only: at 100 percent or more this method sends nothing. Below
	 * that it sends notification type 1, an update_progress broadcast and a status 2 reply. It
	 * builds a fresh MsgObj from the request's storageObj, so the task's own MsgObj is not changed
	 * by the setters.
	 */
	@Override
	public void onRangeProgress(CloudBase cloudbase, TaskInfo task, double oldTransferred, double transferred) {
		if (task.getTaskGroup() != null) {
			int progress = 0;
			if (task.totalSize != 0) {
				progress = (int) (transferred * 100 / task.totalSize);
			}
			if (progress < 100) {
				sendTaskUpdate(1, task, progress, progress + "%");
				broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, progress + "%");
				MsgObj msgObj = task.getMsgObj();
    			if (msgObj == null) {
    				Log.e(TAG, "onTaskProcess msgObj == null");
    				return;
    			}
    			MsgObj dupMsgObj = new MsgObj(msgObj.getStorageObj());
				// Group progress is bytes already finished plus this file's bytes over the group
				// total, e.g. 3000 + 500 of 10000. A zero total skips setProgress.
				if (task.getTaskGroup().getTotalSize(false) != 0) {
					dupMsgObj.setProgress(task.getTaskGroup().getCompletedBytes() + transferred,
										  task.getTaskGroup().getTotalSize(false));
				}
				dupMsgObj.setFileObjs(task.getFileObjs());
				dupMsgObj.setFileObj(task.getFileObj());
				dupMsgObj.setGroupId(task.groupId);
				dupMsgObj.setTaskId(task.getTaskId());
				dupMsgObj.setFileCount(task.getTaskGroup().getFileCount());
				dupMsgObj.setCurrentFile((task.getTaskGroup().getCurrentIndex()+1));
				dupMsgObj.setTotalSize(task.totalSize);
				dupMsgObj.setTransferred(transferred);
				dupMsgObj.setGroupUuid(task.getTaskGroup().getUuid());
				dupMsgObj.setAppName(task.getTaskGroup().getAppName());
				dupMsgObj.setShowNotification(task.getTaskGroup().isShowNotification());
				dupMsgObj.setStatus(2);
				respond(dupMsgObj, task.getStorageType(), task.getMessenger());
			}
		}
	}
	@Override
	public void onStatus(CloudBase cloudbase, TaskInfo task, int newState) {
		if (task.getTaskGroup() != null) {
			if (DEBUG) Log.d(TAG, "groupId:" + task.getTaskGroup().getUuid() + "size:" + task.totalSize + " progress:" + task.getTransferred());
			int progress = 0;
			if (task.totalSize != 0) {
				progress = (int) (task.getTransferred() * 100 / task.totalSize);
			}
			// State 1 gives notification type 0 and a progress broadcast but no reply; state 7
			// gives only a broadcast.
			if (newState == 1) {
				sendTaskUpdate(0, task, progress, progress + "%");
				broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, progress + "%");
			} else if (newState == 7) {
				broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask", task, progress, progress + "%");
			} else if (newState == 5) {
				// the finished file is the group's last (the group may have moved on when its end is reported)
				if (task.getTaskId().equals(task.getTaskGroup().getTaskInfo(task.getTaskGroup().getFileCount() - 1).getTaskId())) {
					// Earlier files of a group send nothing here. With 3 files, only the task
					// matching getTaskInfo(2) reports completion, the broadcast and a status 1
					// reply.
					sendTaskUpdate(2, task, progress, progress + "%");
					broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete", task, progress, progress + "%");
					if (DEBUG) Log.d(TAG, "notify app to download/upload completely");
					MsgObj msgObj = task.getMsgObj();
					if (msgObj == null) {
						Log.e(TAG, "onTaskStateChanged msgObj == null");
						return;
					}
					MsgObj dupMsgObj = new MsgObj(msgObj.getStorageObj());
					if (task.getTaskGroup().getTotalSize(false) != 0) {
						dupMsgObj.setProgress(task.getTaskGroup().getCompletedBytes() + task.getTransferred(),
											  task.getTaskGroup().getTotalSize(false));
					}
					dupMsgObj.setFileObjs(task.getFileObjs());
					dupMsgObj.setFileObj(task.getFileObj());
					dupMsgObj.setGroupId(task.groupId);
					dupMsgObj.setTaskId(task.getTaskId());
					dupMsgObj.setFileCount(task.getTaskGroup().getFileCount());
					dupMsgObj.setCurrentFile(task.getTaskGroup().getCurrentIndex()+1);
					dupMsgObj.setTotalSize(task.totalSize);
					dupMsgObj.setTransferred(task.getTransferred());
					dupMsgObj.setGroupUuid(task.getTaskGroup().getUuid());
					dupMsgObj.setAppName(task.getTaskGroup().getAppName());
					// Only the completion reply carries the task's remote path as the file name.
					dupMsgObj.setFileName(task.getRemotePath()); 
					dupMsgObj.setShowNotification(task.getTaskGroup().isShowNotification());
					dupMsgObj.setStatus(1);
					respond(dupMsgObj, task.getStorageType(), task.getMessenger());
					// For group type 1, the destination path is scanned so the media scanner sees
					// the new files.
					if (task.getTaskGroup().getGroupType() == 1) {
						this.scanFolder(task.getDstPath(), this.context);
					}
				}
			} else if (newState == 6) {
				// Failure: the description is the download or upload failure string, and the reply
				// has status -1 with the task's retryCount as error code.
				if (task.getStorageType() == 0) {
					String des = context.getString(StringRes.download_fail);
					sendTaskUpdate(3, task, progress, des);
					broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, des);
				} else {
					String des = context.getString(StringRes.upload_fail);
					sendTaskUpdate(3, task, progress, des);
					broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, des);
				}
				if (DEBUG) Log.d(TAG, "notify app to download/upload error");
				MsgObj msgObj = task.getMsgObj();
				if (msgObj == null) {
					Log.e(TAG, "onTaskStateChanged msgObj == null");
					return;
				}
				MsgObj dupMsgObj = new MsgObj(msgObj.getStorageObj());
				if (task.getTaskGroup().getTotalSize(false) != 0) {
					dupMsgObj.setProgress(task.getTaskGroup().getCompletedBytes() + task.getTransferred(),
										  task.getTaskGroup().getTotalSize(false));
				}
				dupMsgObj.setFileObjs(task.getFileObjs());
				dupMsgObj.setFileObj(task.getFileObj());
				dupMsgObj.setGroupId(task.groupId);
				dupMsgObj.setTaskId(task.getTaskId());
				dupMsgObj.setFileCount(task.getTaskGroup().getFileCount());
				dupMsgObj.setCurrentFile(task.getTaskGroup().getCurrentIndex()+1);
				dupMsgObj.setTotalSize(task.totalSize);
				dupMsgObj.setTransferred(task.getTransferred());
				dupMsgObj.setGroupUuid(task.getTaskGroup().getUuid());
				dupMsgObj.setAppName(task.getTaskGroup().getAppName());
				dupMsgObj.setShowNotification(task.getTaskGroup().isShowNotification());
				dupMsgObj.setErrorCode(task.retryCount);
				dupMsgObj.setStatus(-1);
				respond(dupMsgObj, task.getStorageType(), task.getMessenger());
			} else if (newState == 3) {
				// State 3 updates the notification and broadcast like ordinary progress and sends
				// no reply.
				sendTaskUpdate(1, task, progress, progress + "%");
				broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress", task, progress, progress + "%");
			} else if (newState == 2) {
				// State 2 sends the same notification and complete broadcast as a finished group.
				// Its reply, however, matches the failure branch: status -1 with retryCount as
				// error code.
				sendTaskUpdate(2, task, progress, progress + "%");
				broadcastToProgressInfoActivity("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete", task, progress, progress + "%");
				if (DEBUG) Log.d(TAG, "notify app to download/upload cancel");
				MsgObj msgObj = task.getMsgObj();
				if (msgObj == null) {
					Log.e(TAG, "onTaskStateChanged msgObj == null");
					return;
				}
				MsgObj dupMsgObj = new MsgObj(msgObj.getStorageObj());
				Log.d(TAG, "jdoe total:" + task.getTaskGroup().getTotalSize(false) + " progress:"
						+ task.getTaskGroup().getCompletedBytes() + task.getTransferred());
				if (task.getTaskGroup().getTotalSize(false) != 0) {
					dupMsgObj.setProgress(task.getTaskGroup().getCompletedBytes() + task.getTransferred(),
										  task.getTaskGroup().getTotalSize(false));
				}
				dupMsgObj.setFileObjs(task.getFileObjs());
				dupMsgObj.setFileObj(task.getFileObj());
				dupMsgObj.setGroupId(task.groupId);
				dupMsgObj.setTaskId(task.getTaskId());
				dupMsgObj.setFileCount(task.getTaskGroup().getFileCount());
				dupMsgObj.setCurrentFile(task.getTaskGroup().getCurrentIndex()+1);
				dupMsgObj.setTotalSize(task.totalSize);
				dupMsgObj.setTransferred(task.getTransferred());
				dupMsgObj.setGroupUuid(task.getTaskGroup().getUuid());
				dupMsgObj.setAppName(task.getTaskGroup().getAppName());
				dupMsgObj.setShowNotification(task.getTaskGroup().isShowNotification());
				dupMsgObj.setErrorCode(task.retryCount);
				dupMsgObj.setStatus(-1);
				respond(dupMsgObj, task.getStorageType(), task.getMessenger());
			}
		}
	}
	/**
	 * Broadcasts only for groups not showing their own notification, and then only while the
	 * activity is visible, except the complete action, which is sent regardless. With showSpeed on
	 * and getId() 6, a detail of "40%" becomes "40% (120KB/s)" when getDuration() is 120.
	 */
	public void broadcastToProgressInfoActivity(String action, TaskInfo taskInfo, int progress, String detail) {
		if(!taskInfo.getTaskGroup().isShowNotification() 
    			&& (isActivityVisible || "com.teltario.service.cloudstorage.dumgr.notificationactivity.complete".equals(action))) {
			if (showSpeed) {
				if (taskInfo.getId() == 6) {
					detail += " (" + taskInfo.getDuration() + "KB/s)";
				}
			}
			if (DEBUG) Log.d(TAG, "broadcastToProgressInfoActivity display description:"+ detail);
			Intent i = new Intent();
			i.setAction(action);
			i.putExtra("taskId", taskInfo.getTaskId());
			i.putExtra("type", taskInfo.getId());
			i.putExtra("progress", progress);
			i.putExtra("fileName", taskInfo.getFileName());
			i.putExtra("status", taskInfo.getState());
			i.putExtra("description", detail);
			i.putExtra("groupId", taskInfo.getTaskGroup().getUuid());
			// Same label fallback as sendTaskUpdate: the package's storage label, else the group's
			// app name.
			String appLabel = CloudServices.getStorageLabel(context, taskInfo.getTaskGroup().getPackageName());
			if(appLabel == null){
				i.putExtra("app_name", taskInfo.getTaskGroup().getAppName());
			}else{
				i.putExtra("app_name", appLabel);
			}
			i.putExtra("tasktype", taskInfo.getStorageType());
			context.sendBroadcast(i);
		}
    }
	/**
	 * Same steps as handleDownload, with what 108 and handleCommand. It has no replyTo check, so a
	 * request without one still reaches respond, and the reply goes out with a null replyTo.
	 */
	public void handleUpload(final Message msg) {
		Log.d(TAG, "upload");
		MsgObj msgObj = getMsgObj(msg);
		if (msgObj == null) {
			Log.e(TAG, "upload msgObj == null");
			return;
		}
		if (msgObj.getStorageObj() == null) {
			Log.e(TAG, "upload storageObj == null");
			msgObj.setStatus(-1);
			msgObj.setErrorCode(5);
			respond(msgObj, 1, msg.replyTo);
			return;
		}
		CloudBase cloudbase = null;
		cloudbase = CloudServices.getServiceById(msgObj.getStorageObj().getStorageType());

		if (cloudbase != null) {
			try {
				if (DEBUG) Log.d(TAG, "upload StorageType:" + msgObj.getStorageObj().getStorageType());
				if (cloudbase instanceof HomeCloud) {
					if (msgObj.getStorageObj().getAuthToken() == null
						|| msgObj.getStorageObj().getAccountName() == null){
						msgObj.setStatus(-1);
						msgObj.setErrorCode(5);
						respond(msgObj, 1, msg.replyTo);
						return;
					}
					String account = msgObj.getStorageObj().getAccountName();
					String uri = msgObj.getStorageObj().getAuthToken().toString();
					if (!HomeCloudManager.getInstance().initSession(account, uri,  serviceHandler)) {
						msgObj.setStatus(-1);
						msgObj.setErrorCode(5);
						respond(msgObj, 1, msg.replyTo);
						return;
					}
				}
				cloudbase.handleCommand(context, msg);
			} catch (Exception e) {
				Log.e(TAG, "upload exception");
				msgObj.setStatus(-1);
				respond(msgObj, 1, msg.replyTo);
			}
		} else {
			Log.e(TAG, "CloudHandler Type = " + msgObj.getStorageObj().getStorageType() + " , is null");
		}
	}
	/**
	 * Updates only the notification, with type 3 and a failure string for state 6, else type 1
	 * with the percent. No broadcast or reply is sent.
	 */
	@Override
	public void onProgressFinished(CloudBase cloudbase, TaskInfo task, double transferred) {
		if (DEBUG) Log.d(TAG, "onResponseUpdateNotificationBar process:" + transferred + " task.getTaskType():" + task.getTaskGroup().getUuid());
		if (DEBUG) Log.d(TAG, "TaskId:" + task.getTaskId() + " StorageType:" + task.getId() + " FileName:" + task.getFileName());
		if (DEBUG) Log.d(TAG, "speed:" + task.getDuration());
		int progress = 0;
		if (task.totalSize != 0) {
			progress = (int) (transferred * 100 / task.totalSize);
		}
		if (task.getState() == 6) {
			if (task.getStorageType() == 0) {
				sendTaskUpdate(3, task, progress, context.getString(StringRes.download_fail));
			}else{
				sendTaskUpdate(3, task, progress, context.getString(StringRes.upload_fail));
			}
		} else {
			sendTaskUpdate(1, task, progress, progress + "%");
		}
	}
	/**
	 * Returns false when the connectivity service or Wi-Fi info is missing, or on any exception.
	 * It reads context, so it depends on init.
	 */
	public boolean isWifiConnected() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
            	final NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            	if (networkInfo != null) {
            		return networkInfo.isConnected();
            	}
            }
        } catch (Exception e) {
        	Log.e(TAG, "isWifiConnected Exception:" + e.toString());
        }
        return false;
	}
	/**
	 * Toast.makeText needs a thread with a Looper, so this must run on one such as the main
	 * thread.
	 */
	public void showNoWifiToast() {
		String notify = this.context.getString(StringRes.no_wifi_when_wifionly);
		Toast.makeText(context, notify, Toast.LENGTH_LONG).show();
	}
	/**
	 * Unlike handleDownload, a missing MsgObj or storageObj only logs and sends no reply.
	 * Otherwise the whole Message goes to the backend's handleMessage.
	 */
	public void queryUnfinishTask(Message msg) {
		Log.d(TAG, "queryUnfinishTask");
		MsgObj msgObj = getMsgObj(msg);
		if (msgObj == null) {
			Log.e(TAG, "queryUnfinishTask msgObj == null");
			return;
		}
		MsgObj.StorageObj storageObj = msgObj.getStorageObj();
		if(storageObj == null){
			Log.e(TAG, "queryUnfinishTask storageObj == null");
			return;
		}
		int storageType = storageObj.getStorageType();
		Log.d(TAG, "queryUnfinishTask storageType:" + storageType);
		CloudBase cloudBase = CloudServices.getServiceById(storageType);
		if (cloudBase != null) {
			cloudBase.handleMessage(context, msg);
		} else {
			Log.e(TAG, "queryUnfinishTask cloudBase == null");
		}
	}
	/**
	 * Registers three receivers built when the object was created, each holding this manager.
	 */
	private void registerReceivers() {
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel");
		actionFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause");
		actionFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume");
		actionFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin");
		actionFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop");
		actionFilter.addAction("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask");
        context.registerReceiver(actionReceiver, actionFilter);
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, connectivityFilter);
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount intents carry a file URI as data, and a filter without a data scheme would
        // not match intents that have data.
        mediaFilter.addDataScheme("file");
        context.registerReceiver(mediaReceiver, mediaFilter);
    }
	/**
	 * unregisterReceiver throws for a receiver that is not registered, which destroy catches.
	 */
	private void unregisterReceivers() {
		context.unregisterReceiver(actionReceiver);
		context.unregisterReceiver(connectivityReceiver);
		context.unregisterReceiver(mediaReceiver);
	}
    /**
     * If unregistering throws, detachHandlers is skipped, but the rest still runs. Each service id
     * then gets a type 2 notification message with empty fields and status -1, and the cache
     * database is closed last.
     */
    public void destroy() {
    	try {
    		unregisterReceivers();
    		detachHandlers();
    	} catch (Exception e) {
    		Log.e(TAG, "destroy unregister exception");
    	}
    	isRunning = false;
		ArrayList<Integer> ids = CloudServices.getServiceIds();
		for (int i = 0; i < ids.size(); i++) {
			Integer id = ids.get(i);
			Message m = uiHandler.obtainMessage();
			m.what = 2;
			Bundle bundle = new Bundle();
			bundle.putString("taskId", "");
			bundle.putInt("type", id);
			bundle.putInt("progress", 0);
			bundle.putString("fileName", "");
			bundle.putInt("tasktype", 0);
			bundle.putInt("status", -1);
			bundle.putString("description", "");
			bundle.putString("groupId", "");
			bundle.putInt("file_counter", 0);
			bundle.putInt("current_file", 0);
			bundle.putString("app_name", "");
			m.setData(bundle);
			m.sendToTarget();
		}
		DownloadUploadCache.getInstance().closeDb();
	}
    /**
     * Expects storageObj to be present. With a task id it cancels directly. Otherwise the msg id
     * is resolved through the backend's newTaskInfo, and that task's id and group uuid are used;
     * when no task is found, setPath receives the msg id. No path replies to the requester.
     */
    public void handleCancel(Message msg) {
		Log.d(TAG, "cancel");
		MsgObj msgObj = getMsgObj(msg);
		if(msgObj == null){
			Log.e(TAG, "cancel msgObj == null");
			return;
		}
		int storageType = msgObj.getStorageObj().getStorageType();
		String taskId = msgObj.getTaskId();
		String groupId = msgObj.getGroupId();
		if (taskId != null) {
			if (DEBUG) Log.d(TAG, "cancel taskId:" + taskId + " storageType:" + storageType);
			cancelTask(taskId, groupId, storageType);
		} else {
			String msgId = msgObj.getMsgId();
			if (DEBUG) Log.d(TAG, "cancel msgId:" + msgId + " storageType:" + storageType);
			if (msgId != null) {
				CloudBase cloudbase = CloudServices.getServiceById(storageType);
				if (cloudbase != null) {
					TaskInfo taskInfo = cloudbase.newTaskInfo(context, msgId);
					if (taskInfo != null) {
						if (DEBUG) Log.d(TAG, "cancel taskId:" + taskId
		    					  + " taskInfo.getGroup().getUuid():" + taskInfo.getTaskGroup().getUuid());
						cancelTask(taskInfo.taskId, taskInfo.getTaskGroup().getUuid(), storageType);
					} else {
						if (DEBUG) Log.d(TAG, "cancel taskInfo == null");
						cloudbase.setPath(msgId);
					}
				} else {
					if (DEBUG) Log.d(TAG, "CloudHandler Type = " + storageType + " , is null");
				}
			} else {
				if (DEBUG) Log.d(TAG, "cancel msgId == null");
			}
		}
	}
    /**
     * Asks every backend to pause through notifyUnfinishTasks.
     */
    public void onConfigurationChanged() {
		Log.d(TAG, "jdoe onConfigurationChanged");
		notifyUnfinishTasks();
	}
    /**
     * Field initializers run during construction, so these receivers exist before init registers
     * them.
     */
    public BroadcastReceiver mediaReceiver = new SdcardReceiver(this);
    private BroadcastReceiver actionReceiver = new CommandReceiver(this);
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
}
