/*
 * Receives upload progress, the destination id on success, per-file results, and errors that name
 * the file and its MD5.
 */
package com.teltario.service.cloudstorage.client;

public interface HcUploadCallback {

	public void onSuccess(String dstId);

	public void onResult(String fileName, String fileMd5);

	public void onError(int errorCode, String errorMsg, String fileName,
			String fileMd5);

	public void onProgress(long currentSpeed);
}
