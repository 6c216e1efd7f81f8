/*
 * Starts Facebook photo and album fetches, each on a new background thread, using the
 * FacebookManager singleton the constructor obtains. The fetch tasks reach that manager through
 * this handler's package-visible manager field.
 */
package com.teltario.lite.facebook;

import android.app.Activity;
import android.os.Handler;

import com.teltario.lite.facebook.request.FacebookManager;
import com.teltario.lite.facebook.g.Logger;

/**
 * Built with Handler's no-argument constructor, so it binds to the creating thread's Looper and
 * throws if that thread has none.
 */
public class FacebookRequestHandler extends Handler {
	Activity activity;
	FacebookManager manager;

	public FacebookRequestHandler(Activity activity) {
		this.activity = activity;
		// getInstance keeps the Activity from its first call, so every later handler shares a
		// manager tied to that first Activity.
		manager = FacebookManager.getInstance(this.activity);
	}

	protected void getAlbums2(String accessToken, com.teltario.lite.facebook.callback.AlbumCallback callback) {
		Logger.info("Facebook", "<API> getAlbums()");
		new Thread(new AlbumsFetchTask(this)).start();
	}

	protected void getPhotos2(String albumId, com.teltario.lite.facebook.callback.PhotoListCallback callback) {
		Logger.info("Facebook", "<API> getPhotos()");
		// The callback is invoked on the new thread, not posted through this Handler.
		new Thread(new PhotosFetchTask(this, albumId, callback)).start();
	}
}
