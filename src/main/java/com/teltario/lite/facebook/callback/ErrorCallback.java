/*
 * Base error listener, extended by the album, photo list, post, upload, paging and video upload
 * callbacks.
 */
package com.teltario.lite.facebook.callback;

public interface ErrorCallback
{
	void onError(int errorCode);
	void onErrorDetail(int errorCode, int subErrorCode, String detailError);
}
