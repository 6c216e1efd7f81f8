/*
 * Drives Facebook sharing and uploads for one activity. It saves the access token and registers
 * its video upload callback with PostVideoActivity. It also owns the notification builder and
 * manager that every upload and progress runnable writes to. An upload starts only its progress
 * thread, which then starts the upload thread; the two talk through the result string and failure
 * flag for their media type. Album and photo paging goes through a request handler created on
 * first use.
 */
package com.teltario.lite.facebook;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FacebookShare {

	com.teltario.lite.facebook.request.FacebookManager client;
	Activity activity;
	/**
	 * Empty means no result yet. The video upload writes this field and its progress runnable
	 * polls it; pictureResult is the picture upload's own.
	 */
	String uploadResult = "";
	String pictureResult = "";
	NotificationManager notificationManager;
	Notification.Builder notificationBuilder;
	/**
	 * Upload threads are created here but started by their progress runnables, and the upload
	 * tasks interrupt the progress threads on failure.
	 */
	Thread pictureUploadThread, videoUploadThread;
	Thread pictureProgressThread, videoProgressThread;
	boolean pictureFailed, videoFailed;
	FacebookRequestHandler albumLoader = null;

	public FacebookShare(final Activity activity, String accessToken) {
		this.activity = activity;
		storeAccessToken(activity, accessToken);

		client = com.teltario.lite.facebook.request.FacebookManager.getInstance(activity);
		notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new Notification.Builder(activity);
		// Field initializers run before this constructor body, so shareCallback is already built
		// when it is registered.
		com.teltario.lite.facebook.ui.PostVideoActivity.setPublishCallback(shareCallback, null);
	}

	/**
	 * Reads the clock as an HHmmss number: 09:05:07 gives "090507", parsed as 90507. The value
	 * serves as the notification id, so uploads started in the same second share one notification.
	 */
	private int timeStamp() {
        final int stamp = Integer.valueOf((new SimpleDateFormat("HHmmss", Locale.getDefault())).format(new Date()));
		return stamp;
	}
	
	VideoUploadCallback shareCallback = new ShareCallbackImpl(this);
	
	PhotoPagingCallback albumCallback = new AlbumCallbackImpl(this);

	com.teltario.lite.facebook.callback.IntentCallback intentCallback = new IntentCallbackImpl(this);

	/**
	 * Synchronized so that concurrent first calls create only one handler.
	 */
	final synchronized void ensureAlbumLoader() {
		if (albumLoader == null) {
			albumLoader = new FacebookRequestHandler(activity);
		}
	}

	private void storeAccessToken(Context context, String accessToken) {
		if (!TextUtils.isEmpty(accessToken)) {
			com.teltario.lite.facebook.util.FacebookUtils.saveAccessToken(context, accessToken);
		}
	}

	final String uploadVideo2(String title, String description, String path, String appName) {
        com.teltario.lite.facebook.g.Logger.info("Facebook", "<API> uploadVideo()");
		videoFailed = false;
		final int notificationId = timeStamp();

		videoUploadThread = new Thread(new VideoUploadTask(this, path, title, description, notificationId));

		videoProgressThread = new Thread(new VideoProgressRunnable(this, notificationId, appName));

		// Only the progress thread is started here; its runnable starts videoUploadThread, so both
		// thread fields must be set before this line.
		videoProgressThread.start();

		return "";
	}

	final String uploadPicture2(String name, String path, String title, String appName) {
        com.teltario.lite.facebook.g.Logger.info("Facebook", "<API> uploadPicture()");
		pictureFailed = false;
		final int notificationId = timeStamp();

		pictureUploadThread = new Thread(new PictureUploadTask(this, path, title, notificationId));

		pictureProgressThread = new Thread(new PictureProgressRunnable(this, notificationId, appName));

		pictureProgressThread.start();

		return "";
	}

	public void share(String text, Activity mActivity) {
        shareWithCallbacks(text, null, null, null, mActivity);
	}

    public void shareWithCallbacks(String text, String uri, com.facebook.CallbackManager manager, com.facebook.FacebookCallback<com.facebook.share.Sharer.Result> callback, Activity mActivity) {
        // Connectivity is checked against the constructor's activity, while the share itself is
        // handed mActivity.
        if (com.teltario.lite.facebook.util.FacebookUtils.isNetworkAvailable(activity)) { // check if network is available
            client.shareContent(text, uri, manager, callback, mActivity);
        } else {
            Toast.makeText(activity, StringResources.network_not_available, Toast.LENGTH_SHORT).show();
        }
    }

}
