/*
 * Process-wide entry point that holds the user session and turns file requests into queued tasks.
 * initialize must run first to store the Context. initSession then validates the app token and
 * creates, replaces or updates the CloudClient, whose session manager becomes the task queue.
 * startDownload, getDownloadInfo, startUpload and getModifiedTime each look up an HcConnection for
 * the given id, build a task, hand it to the queue and return an HcTaskHandle. When no session
 * exists, they report error 6004 and return null instead.
 */
package com.teltario.service.cloudstorage.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.task.DownloadTask;
import com.teltario.service.cloudstorage.task.FileLastModifiedTask;
import com.teltario.service.cloudstorage.task.GetDownloadInfoTask;
import com.teltario.service.cloudstorage.task.HttpClientManager;
import com.teltario.service.cloudstorage.task.UploadTask;

import java.io.File;

public class HomeCloudManager {
	private static HomeCloudManager instance = null;
	/**
	 * Set by initialize from the installed package's versionName; null if the package is not
	 * found.
	 */
	public static String appVersion = null;

	private boolean debugEnabled = true;

	private AppToken appConfig = null;
	private CloudClient userContext = null;
	private TaskCounter taskQueue = null;
	private Context context = null;

	private HomeCloudManager() {

	}

	/**
	 * Created lazily on the first call and never replaced.
	 */
	public static HomeCloudManager getInstance() {

		if (instance == null)
			instance = new HomeCloudManager();
		return instance;
	}

	private String getAppVersion() {

		PackageInfo mAppPackageInfo = null;
		try {
			mAppPackageInfo = context.getPackageManager().getPackageInfo(
					CloudStorageService.PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (mAppPackageInfo != null)
			return mAppPackageInfo.versionName;
		else
			return null;
	}

	public HcTaskHandle startDownload(Context context, String destFile,
			File srcFile, long offset, String extendName, long srcFileSize,
			HcDownloadCallback callback) {

		if (debugEnabled)
			Log.d("HomeCloudService", "HomeCloudManager::download start");

		// isReady only checks that a session exists, not that any device is connected.
		if (!isReady()) {

			if (callback != null)
				callback.onError(6004, "the connection has been canceled.");
			return null;
		}

		// The connection is looked up with destFile as the device key.
		HcConnection co = this.userContext.getEventManager()
				.findDevice(destFile);

		DownloadTask task = new DownloadTask(this.userContext,
				context, srcFile, offset, extendName, srcFileSize,
				callback, co);

		// Hands the task to the queue; the returned count is not used.
		taskQueue.getTaskCountFor(task);

		// The cast requires the session manager to be a TaskManager; otherwise it throws
		// ClassCastException.
		HcTaskHandle h = new HcTaskHandle(this, (TaskManager) taskQueue, task);
		return h;
	}

	public HcTaskHandle getDownloadInfo(String deviceid, MsgObj msgObj,
			HcListCallback callback) {

		if (debugEnabled)
			Log.d("HomeCloudService", "HomeCloudManager:getDownloadInfo start");

		if (!isReady()) {
			if (callback != null) {
				callback.onError(6004, "the connection has been canceled.");
			}
			return null;
		}

		HcConnection connection = this.userContext.getEventManager()
				.findDevice(deviceid);
		GetDownloadInfoTask task = new GetDownloadInfoTask(this.userContext,
				connection, msgObj, callback);
		this.taskQueue.getTaskCountFor(task);

		return new HcTaskHandle(this, (TaskManager) this.taskQueue, task);
	}

	public HcTaskHandle startUpload(String src_file, File remot_file,
			String mimeType, long fileSize, String fileName,
			long lastModifiedTime, String fileType, boolean isTeamConn,
			String task_id, String mac, HcUploadCallback callback) {

		if (debugEnabled)
			Log.d("HomeCloudService", "HomeCloudManager::upload start");

		if (!isReady()) {

			// Upload errors carry task_id and mac in the fileName and fileMd5 positions.
			if (callback != null)
				callback.onError(6004, "the connection has been canceled.",
						task_id, mac);
			return null;
		}

		HcConnection co = this.userContext.getEventManager()
				.findDevice(src_file);

		UploadTask task = new UploadTask(this.userContext, remot_file,
				mimeType, fileSize, fileName, lastModifiedTime, fileType,
				isTeamConn, task_id, mac, callback, co);

		taskQueue.getTaskCountFor(task);

		HcTaskHandle h = new HcTaskHandle(this, (TaskManager) taskQueue, task);

		return h;
	}

	public HcTaskHandle getModifiedTime(String deviceId, String fileName,
			boolean isPath, int checkTimes, HcModifiedTimeCallback callback) {

		if (debugEnabled)
			Log.d("HomeCloudService", "HomeCloudManager:getModifiedTime start");

		if (!isReady()) {
			if (callback != null) {
				callback.onError(6004, "the connection has been canceled.");
			}
			return null;
		}

		HcConnection connection = this.userContext.getEventManager()
				.findDevice(deviceId);
		FileLastModifiedTask task = new FileLastModifiedTask(this.userContext,
				connection, fileName, isPath, checkTimes, callback);
		this.taskQueue.getTaskCountFor(task);

		return new HcTaskHandle(this, (TaskManager) this.taskQueue, task);
	}

	public void initialize(Context context) {

		// isEnabled always returns true, so these guards never return early.
		if (!HcConstants.isEnabled()) {
			return;
		}

		this.context = context;

		appVersion = getAppVersion();

		HttpClientManager.getInstance().init(context);
	}

	public void setUserContext(CloudClient cloudClient) {

		if (!HcConstants.isEnabled()) {
			return;
		}

		synchronized (this) {
			this.userContext = cloudClient;
		}
	}

	/**
	 * Returns false with no other effect if context is unset, or if userId or appToken is null or
	 * empty.
	 */
	public boolean initSession(String userId, String appToken, Handler handler) {

		boolean outcome = true;

		if (!HcConstants.isEnabled()) {
			Log.e("HomeCloudService",
					"init(), HcConstants.isEnabled() is false");
			return false;
		}

		synchronized (this) {

			if (context == null) {
				Log.e("HomeCloudService", "init(), mContext is null");
				return false;
			}

			if (userId == null || userId.length() == 0) {
				return false;
			}

			if (appToken == null || appToken.length() == 0) {
				return false;
			}

			// An unparsable or invalid token sends message 123 to the handler and returns false,
			// leaving any existing session untouched; the handler must then be non-null.
			appConfig = AppToken.parse(appToken);
			if (appConfig == null || appConfig.isValid() == false) {

				outcome = false;
				Message msg = Message.obtain(null, 123, null);
				handler.sendMessage(msg);
				return outcome;
			}

			String fallbackToken = appConfig.getFallbackToken();

			// First session: build the client, then take its session manager as the task queue.
			if (this.userContext == null) {

				this.userContext = new CloudClient(context, userId,
						fallbackToken, appConfig);
				this.userContext.setToken(appToken);
				this.userContext.setHandler(handler);
				this.taskQueue = this.userContext.getSessionManager();

				TunnelConnectionManager.INSTANCE.setAppToken2(appToken);

			} else if (!this.userContext.getUserId().equals(userId)) {

				if (debugEnabled)
					Log.d("HomeCloudService", "a new user...");

				// A different user: the old client is shut down and the tunnel manager exited
				// before a fresh client replaces it.
				getUserContext().shutdown();

				TunnelConnectionManager.INSTANCE.exit();

				setUserContext(null);

				// init user context
				this.userContext = new CloudClient(context, userId,
						fallbackToken, appConfig);
				this.userContext.setToken(appToken);
				this.userContext.setHandler(handler);
				this.taskQueue = this.userContext.getSessionManager();

				TunnelConnectionManager.INSTANCE.setAppToken2(appToken);

			} else {

				// Same user: only the tunnel token and, if it changed, the auth info are updated.
				// The client's handler and token stay as they were.
				TunnelConnectionManager.INSTANCE.setAppToken2(appToken);

				if (!this.userContext.getAuthInfo()
						.equals(appConfig)) {
					this.userContext.setAuthInfo(appConfig);
				}
			}
		}

		return outcome;
	}

	public CloudClient getUserContext() {

		synchronized (this) {
			return this.userContext;
		}
	}

	public void release() {

		if (!HcConstants.isEnabled()) {
			return;
		}

		TunnelConnectionManager.INSTANCE.onDestroy();
	}

	/**
	 * True once initSession has created a client or setUserContext has set one.
	 */
	public boolean isReady() {

		return (HcConstants.isEnabled() && (getUserContext() != null));
	}

}
