/*
 * Receives download progress, success, or an error code; HomeCloudManager itself reports 6004.
 */
package com.teltario.service.cloudstorage.client;

public interface HcDownloadCallback {

	public void onSuccess();

	public void onError(int errorCode, String errorMsg);

	public void onProgress(long currentSpeed);
}
