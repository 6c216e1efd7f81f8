/*
 * A Handler subclass that holds the graph API instance and defines the callbacks through which
 * Facebook receives post and fetch requests. Its fetch methods return at once and run the call on
 * a new thread. Listeners are therefore called on that background thread.
 */
package com.teltario.lite.facebook;

import android.app.Activity;
import android.os.Handler;

import com.teltario.lite.facebook.Listener.GetAlbumsListener;
import com.teltario.lite.facebook.Listener.GetPhotosListener;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.data.Photo;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.util.LogUtils;

import java.util.List;

public class Request extends Handler {


	FacebookGraphApi fbapi;
	Activity c;
	
	/**
	 * The action code selects the fetch; Facebook's mGetListener uses 3 for albums and 4 for
	 * photos.
	 */
	public interface OnGetCallback extends LoginListener{
		public void onGet(String id, int action, LoginListener listener);     
	}
	
	/**
	 * The action code selects the upload; Facebook's mPostListener uses 1 for video and 2 for
	 * picture.
	 */
	public interface OnPostCallback extends LoginListener{
		public void onPost(String title, String description,
                           String uri, String appName, int action, LoginListener listener);
	}
	
	public Request(Activity context) {
		c = context;
		fbapi = FacebookGraphApi.getInstance(c);
	}
	
	protected void getAlbums(String uid, final GetAlbumsListener listener){
		
		LogUtils.i("Facebook", "<API> getAlbums()");
		Thread albumThread = new Thread(new Runnable(){
			@Override
			public void run() {
				
			}
		});
		
		albumThread.start();
		
	}
	
	/**
	 * With a non-null listener, each run makes one onResult call: either the photos with a null
	 * error, or null photos with the exception message. With a null listener the result is
	 * dropped.
	 */
	protected void getPhotos(final String aid, final GetPhotosListener listener){
		LogUtils.i("Facebook", "<API> getPhotos()");
		Thread photoThread = new Thread(new Runnable(){
			@Override
			public void run() {
				List<Photo> photos;
				try {
					photos = fbapi.getPhotosFromAid(aid);
					if (listener != null){
						listener.onResult(photos, null);
					}
				} catch (CloudException e) {
					e.printStackTrace();
					if (listener != null){
						listener.onResult(null, e.getMessage());
					}
				}		
			}
		});
		photoThread.start();
	}
}
