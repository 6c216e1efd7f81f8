/*
 * Uploads a video or picture through the graph API and shows its progress as a system
 * notification, and passes album and photo fetches to a Request built on first use. Request
 * callbacks drive it: mPostListener picks the upload by action code, and mGetListener picks the
 * fetch. Each upload uses two threads: a worker that calls the API and either stores the returned
 * id or sets a fail flag, and a notification thread. The notification thread starts the worker,
 * steps the progress bar, then polls the id until success or failure. Both uploads share one
 * notification builder.
 */
package com.teltario.lite.facebook;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.lite.facebook.Listener.GetAlbumsListener;
import com.teltario.lite.facebook.Listener.GetPhotosListener;
import com.teltario.lite.facebook.Listener.LoginCallback;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.Listener.PicturePostListener;
import com.teltario.lite.facebook.Listener.VideoPostListener;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.teltario.lite.facebook.util.LogUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.share.widget.AppInviteDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Facebook {
	
	/**
	 * Worker thread for the video upload. It is started by mNotificationThread, not by postVideo
	 * itself.
	 */
	private Thread mPostThread;
	/**
	 * Set by a worker when its upload throws CloudException. The matching notification thread
	 * reads it to stop and to skip the completion notification.
	 */
	private boolean isUploadVideoFail;
	private boolean isUploadPhotoFail;
	/**
	 * On failure the worker interrupts this thread, so a pending sleep ends early and the loop
	 * sees the fail flag sooner.
	 */
	Thread mNotificationThread;
	Thread mPicNotificationThread;
	Thread mPicPostThread;
	
	Activity c;
	FacebookGraphApi fbapi;	
	NotificationManager mNotificationManager;
	/**
	 * The video and picture notifications share this one builder. Each path overwrites its title,
	 * text, icon and progress before notifying.
	 */
	Notification.Builder mBuilder;	
	/**
	 * The video upload thread stores the returned id here; a non-empty value tells the notification
	 * threads the upload finished, and they reset it to "" afterwards.
	 */
	String id = "";
	/** The picture upload's counterpart of id, so the two uploads do not share one field. */
	String picId = "";
	
	/**
	 * Created on first use by getRequest.
	 */
	Request request = null;
	
	/**
	 * Keeps the activity for resources, toasts and starting activities. Also builds the one
	 * notification builder that every upload reuses.
	 */
	public Facebook(Activity context, String AppID) {
		this.c = context;
		this.setAppID(c, AppID);
		fbapi = FacebookGraphApi.getInstance(c);
		mNotificationManager =  (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(c);
	}
	
	/**
	 * Stores the app ID only when it is neither null nor empty; otherwise nothing is written.
	 */
	private void setAppID(Context context, String AppID) {
		if (!TextUtils.isEmpty(AppID)) {
			FacebookUtils.storeAppID(context, AppID);
		}
	}
	
	/**
	 * Sends an invite with no image, no callback manager and no result callback.
	 */
	public void appInvites(String appLinkUrl, Activity activity) {
		appInvites(appLinkUrl, null, null, null, activity);
	}
	
	public void appInvites(String appLinkUrl, String imgUrl, CallbackManager callbackManager,
			FacebookCallback<AppInviteDialog.Result> fbCallBack, Activity activity){
		// Without a network connection, only a toast is shown and no invite is requested.
		if (FacebookUtils.checkNetworkConnected(c)){
			fbapi.appInvites(appLinkUrl, imgUrl, callbackManager, fbCallBack, activity);
		}else{
			Toast.makeText(c, R.string.network_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns "" at once without waiting for the upload. The outcome shows only through the
	 * notification whose id is the vIndex chosen here.
	 */
	private String postVideo(final String title, final String msg,
                             final String dataPath, final String appName) throws CloudException{
		LogUtils.i("Facebook", "<API> uploadVideo()");
		
		// Cleared before the threads start, so a failure from an earlier video upload cannot stop
		// this one.
		isUploadVideoFail = false;
		final int vIndex = getIndex();
		 
		mPostThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// The notification thread treats a non-empty returned id as success.
					id = fbapi.uploadVideo(dataPath, title, msg);
				} catch (CloudException e) {
					e.printStackTrace();
					
					isUploadVideoFail = true;
					if(mNotificationThread != null){
						mNotificationThread.interrupt();
					}
					
					// The failure notification reuses vIndex, so it replaces the progress
					// notification instead of adding a second one.
					mBuilder.setContentTitle(c.getString(R.string.upload_failed));	
					mBuilder.setContentText(e.getMessage());
					mBuilder.setSmallIcon(R.drawable.asus_upload_ic_fail);
					mBuilder.setContentInfo("");
					mBuilder.setContentIntent(null);
					// A max of 0 with indeterminate false removes the progress bar.
					mBuilder.setProgress(0, 0, false);
					
					mNotificationManager.notify(vIndex, mBuilder.build());
				}
			}
		});
		
		mNotificationThread = new Thread(new Runnable(){
			@Override
			public void run() {
				// The worker starts on this thread, just before the first progress step is shown.
				mPostThread.start();
				
				// Simulate the upload progress 0~100% in steps of 5
				for (int incr = 0; incr <= 100; incr += 5) {
					// if upload is successful, set progress to 100% and quit this loop
					if (!TextUtils.isEmpty(id)) {
						// A success during the timed steps jumps straight to a full bar. The code
						// after the loop then posts the completion notification.
						mBuilder.setProgress(100, 100, false);
						mNotificationManager.notify(vIndex, mBuilder.build());
						break;
					}
					// if upload is failed, stop here
					if (isUploadVideoFail) {
						// Returning here also skips the reset of id. The failure notification has
						// already been posted by the worker.
						return;
					}
					// The steps run 0, 5, ..., 100 with a 500 ms sleep after each. That is 21
					// steps, about 10.5 seconds, before the bar turns indeterminate.
					mBuilder.setProgress(100, incr, false);
					mNotificationManager.notify(vIndex, mBuilder.build());
					try {
						// Sleep for 500 milliseconds
						Thread.sleep(500);
					} catch (InterruptedException e) {
						LogUtils.d("Facebook", "sleep failure");
					}
				}
				// if upload has not failed, switch to indeterminate mode
				if(!isUploadVideoFail){		
					mBuilder.setContentTitle(c.getString(R.string.uploading_video));				
					mBuilder.setProgress(0, 0, true);
					mNotificationManager.notify(vIndex, mBuilder.build());
				}
				// Polls every 1.5 seconds until the worker stores an id or reports failure. An
				// interrupt is only logged, so it just ends one sleep early.
				while (TextUtils.isEmpty(id) && !isUploadVideoFail) {
					try {
						// Sleep for 1500 milliseconds
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						LogUtils.d("Facebook", "sleep failure");
					}
				}
				
				if(!isUploadVideoFail){
					mBuilder.setContentTitle(String.format(c.getString(R.string.app_upload_complete), appName));	
					mBuilder.setContentText(c.getString(R.string.upload_complete));
					mBuilder.setSmallIcon(R.drawable.asus_upload_ic_done);
					mBuilder.setContentInfo("");
					mBuilder.setContentIntent(null);
					mBuilder.setProgress(0, 0, false);
					
					mNotificationManager.notify(vIndex, mBuilder.build());
				}
				// Cleared so the next video upload starts from an empty id and does not read this
				// result as its own success.
				id = "";
			}
		});
		
		mNotificationThread.start();
 
		return "";
	}
	
	/**
	 * Follows the same two-thread flow as postVideo, but with picId, isUploadPhotoFail and
	 * picIndex. The picture is posted to the "me" target with msg; title is not passed to the API.
	 */
	private String postPicture(final String title, final String msg,
                               final String dataPath, final String appName) throws CloudException{
		LogUtils.i("Facebook", "<API> uploadPicture()");
		isUploadPhotoFail = false;
		final int picIndex = getIndex();
		
		mPicPostThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					picId = fbapi.postPicture(msg, dataPath, "me");
				} catch (CloudException e) {
					e.printStackTrace();
					
					isUploadPhotoFail = true;
					if(mPicNotificationThread != null){
						mPicNotificationThread.interrupt();
					}
					
					mBuilder.setContentTitle(c.getString(R.string.upload_failed));	
					mBuilder.setContentText(e.getMessage());
					mBuilder.setSmallIcon(R.drawable.asus_upload_ic_fail);
					mBuilder.setContentInfo("");
					mBuilder.setContentIntent(null);
					mBuilder.setProgress(0, 0, false);
					
					mNotificationManager.notify(picIndex, mBuilder.build());
				}
			}
		});
		
		mPicNotificationThread = new Thread(new Runnable(){			

			@Override
			public void run() {
				mPicPostThread.start();
				
				// Simulate the upload progress 0~100% in steps of 5
				for (int incr = 0; incr <= 100; incr += 5) {
					// if upload is successful, set progress to 100% and quit this loop
					if (!TextUtils.isEmpty(picId)) {
						mBuilder.setProgress(100, 100, false);
						mNotificationManager.notify(picIndex, mBuilder.build());
						break;
					}					
					// if upload is failed, stop here
					if (isUploadPhotoFail) {
						return;
					}
					mBuilder.setProgress(100, incr, false);
					mNotificationManager.notify(picIndex, mBuilder.build());
					try {
						// Sleep for 500 milliseconds
						Thread.sleep(500);
					} catch (InterruptedException e) {
						LogUtils.d("Facebook", "sleep failure");
					}
				}
				// if upload has not failed, switch to indeterminate mode
				if(!isUploadPhotoFail){
					mBuilder.setContentTitle(c.getString(R.string.uploading_picture));				
					mBuilder.setProgress(0, 0, true);
					mNotificationManager.notify(picIndex, mBuilder.build());
				}
				while (TextUtils.isEmpty(picId) && !isUploadPhotoFail) {
					try {
						// Sleep for 1500 milliseconds
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						LogUtils.d("Facebook", "sleep failure");
					}
				}
				
				if(!isUploadPhotoFail){
					mBuilder.setContentTitle(String.format(c.getString(R.string.app_upload_complete), appName));	
					mBuilder.setContentText(c.getString(R.string.upload_complete));
					mBuilder.setSmallIcon(R.drawable.asus_upload_ic_done);
					mBuilder.setContentInfo("");
					mBuilder.setContentIntent(null);
					mBuilder.setProgress(0, 0, false);
					
					mNotificationManager.notify(picIndex, mBuilder.build());
				}
				// Cleared so a later picture upload does not take this id as its own success.
				picId = "";
			}
		});
		
		mPicNotificationThread.start();

		return "";
	}
	
	/**
	 * Reads the current time as HHmmss digits and parses them as a decimal int. For example,
	 * 14:03:07 gives 140307 and 00:00:05 gives 5, so ids range from 0 to 235959.
	 */
	private int getIndex(){
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss", Locale.getDefault());
		String tempValue =  formatter.format(new Date());
		return Integer.valueOf(tempValue);
	}
	
	/**
	 * Synchronized so callers on different threads end up sharing one Request.
	 */
	private synchronized void getRequest(){
		if (request == null){
			request = new Request(c);
		}
	}
	
	/**
	 * Handles a post request. It first tells the client listener, if it is a VideoPostListener or
	 * PicturePostListener, passing the current profile id, or null when there is no profile. Then
	 * action 1 starts a video upload and action 2 a picture upload; any other action only notifies
	 * the listener.
	 */
	Request.OnPostCallback mPostListener = new Request.OnPostCallback() {
		@Override
		public void onPost(final String title, final String msg, final String uri,
				final String appName, int action, LoginListener clientLoginListener){
			LogUtils.d("Facebook", "Post Picture/Video!");
			if (clientLoginListener!= null){
				// This local shadows the upload id field and only carries the profile id.
				String id = null;
				if (Profile.getCurrentProfile()!= null){
					id = Profile.getCurrentProfile().getId();
				}
				if ( clientLoginListener instanceof VideoPostListener){
					((VideoPostListener) clientLoginListener).onPostVideo(id, "", "");
				}else if ( clientLoginListener instanceof PicturePostListener){
					((PicturePostListener) clientLoginListener).onPostPicture(id, "", "");
				}
			}
			if(action == 1){
				try {
					String smallIcon = "asus_app_icon";
					String georef = "mipmap";
					// From Lollipop on, the small icon is looked up by name among drawables
					// instead of mipmaps. The color resource is applied only if it exists, because
					// getIdentifier returns 0 for an unknown name.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						smallIcon = "white_launcher_icon";
						georef = "drawable";
						int colorId = c.getResources().
								getIdentifier("notification_icon_background_color", "color", c.getPackageName());
						if (colorId > 0) {
							mBuilder.setColor(ContextCompat.getColor(c, colorId));
						}						
					}
					Toast.makeText(c, R.string.upload_toast, Toast.LENGTH_SHORT).show();
					
		             mBuilder.setContentTitle(c.getString(R.string.processing_video))
							.setSmallIcon(c.getResources().getIdentifier(smallIcon, georef, c.getPackageName())).setContentText("");               
		             mBuilder.setAutoCancel(true);
					// postVideo only declares CloudException. Upload errors surface through the
					// worker thread's failure notification instead.
					postVideo(title, msg, uri, appName);							
				} catch (CloudException e) {
					e.printStackTrace();
				}
			}
			else if(action == 2){
				try {
					Toast.makeText(c, R.string.upload_picture_toast, Toast.LENGTH_SHORT).show();
					
		             mBuilder.setContentTitle(c.getString(R.string.processing_picture))
							.setSmallIcon(c.getResources().getIdentifier("asus_app_icon", "mipmap", c.getPackageName())).setContentText("");               
					postPicture(title, msg, uri, appName);
				} catch (CloudException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void onLoginSuccess(int login) {

		}
		@Override
		public void onLoginFail(int count, int maxCount, String errorMsg) {

		}
	};

	/**
	 * Handles a fetch request: action 3 loads albums and action 4 loads photos for the given id,
	 * creating the Request first if needed. The listener is cast to the matching subtype, so it
	 * must be a GetAlbumsListener for 3 and a GetPhotosListener for 4. Any other action does
	 * nothing.
	 */
	Request.OnGetCallback mGetListener = new Request.OnGetCallback() {	
		@Override
		public void onGet(String id, int action, LoginListener clientLoginListener){
			LogUtils.d("Facebook", "Get Albums/Photos!");
			getRequest();
			if(action == 3){
				request.getAlbums(id, (GetAlbumsListener) clientLoginListener);
			}
			else if(action == 4){
				request.getPhotos(id, (GetPhotosListener) clientLoginListener);
			}
		}
		@Override
		public void onLoginSuccess(int login) {
		}
		@Override
		public void onLoginFail(int count, int maxCount, String errorMsg) {
		}
	};
	
	/**
	 * Starts the intent handed back after a successful login, using the stored activity.
	 */
	LoginCallback mloginCallback = new LoginCallback() {
		@Override
		public void onLoginSuccessCallback(Intent intent) {
			c.startActivity(intent);
		}
	};
}
