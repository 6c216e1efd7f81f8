/*
 * PhotosFetchTask calls onPhotosLoaded once: a list with null error, or null list with a message.
 */
package com.teltario.lite.facebook.callback;

import com.teltario.lite.facebook.upload.ImageUpload;

import java.util.List;

public interface PhotoListCallback extends ErrorCallback
{
	void onPhotosLoaded(List<ImageUpload> imageList, String error);
}
