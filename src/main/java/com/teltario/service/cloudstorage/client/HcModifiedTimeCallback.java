/*
 * Receives a file's modified time as a string, or a coded error.
 */
package com.teltario.service.cloudstorage.client;

public interface HcModifiedTimeCallback {

	public void onModifiedTime(String modifiedTime);

	public void onError(int errorCode, String errorMsg);
}
