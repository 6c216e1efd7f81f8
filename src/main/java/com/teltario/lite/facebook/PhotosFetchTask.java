/*
 * Runs one album photo fetch off the calling thread and reports it once to the optional callback.
 * On success it passes the list with a null error; when a FacebookException escapes, it passes a
 * null list with the exception message.
 */
package com.teltario.lite.facebook;

import com.teltario.lite.facebook.upload.ImageUpload;

import java.util.List;

class PhotosFetchTask implements Runnable
{
	final FacebookRequestHandler owner;
	final String albumId;
	final com.teltario.lite.facebook.callback.PhotoListCallback callback;

	PhotosFetchTask(FacebookRequestHandler owner, String albumId, com.teltario.lite.facebook.callback.PhotoListCallback callback){
		this.owner = owner;
		this.albumId = albumId;
		this.callback = callback;
	}

	@Override
	public void run(){
		try{
			// fetchPhotos swallows JSON errors and returns an empty list, so a successful report
			// can still carry no photos.
			List<ImageUpload> list = owner.manager.fetchPhotos(albumId);

			if(callback != null) callback.onPhotosLoaded(list, null);
		}catch(com.teltario.lite.facebook.error.FacebookException e){
			e.printStackTrace();
			if(callback != null) callback.onPhotosLoaded(null, e.getMessage());
		}
	}
}
