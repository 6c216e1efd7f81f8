/*
 * Runs the transfer step of an IO task. The background half installs process-wide TLS defaults,
 * checks free space, requests the missing byte range and appends it to the file. The progress
 * callback throttles reports to the storage. On completion the file is moved to its destination,
 * or the storage's current task is retried, or the task is marked failed. errorCode and
 * errorMessage carry a failure from the background thread to onPostExecute.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import app.net.api.model.WebApi;
import app.net.model.ApiConstants;

// Downloads the task's source URL into the local file, resuming from the
// file's current length, and reports the progress to the storage.
class DownloadFileTask4 extends AsyncTask<Void, Long, Boolean> {
	final AsusWebStorageIOTask task;
	final File file;
	final AsusWebStorage storage;

	/**
	 * Set to 3 for low storage, 206 for an IOException, 999 for any other exception, or the
	 * storage's conversion of an unexpected HTTP status.
	 */
	private int errorCode;
	private String errorMessage;
	
	private long downloadedBytes =0 ; // bytes in the local file so far
	private long lastReportedBytes =0 ; // bytes at the last progress dispatch

	DownloadFileTask4(AsusWebStorage storage, AsusWebStorageIOTask task, File file) {
		this.storage = storage;
		this.task = task;
		this.file = file;
	}

	@Override
	protected Boolean doInBackground(Void... arg) {

		String urlString = task.taskInfo.getServerUrl();

		String fileName = task.taskInfo.fileName;
		if(AsusWebStorage.debug) { Log.d("AsusWebStorage.java", "fileName:" + fileName); }
		if(AsusWebStorage.debug) { Log.d("AsusWebStorage.java", "srcPath:"+urlString); }

		try {
			// Trust manager that checks certificate dates and the default trust store
			TrustManager[] trustManagers = new TrustManager[] {
					new CertValidityTrustManager(this)
			};

			// install the trust manager
			SSLContext sslContext;
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, new SecureRandom()); 
			// These defaults apply to every HttpsURLConnection opened afterwards in the process,
			// not just this one; if setup throws, the stack trace is printed and the download goes
			// ahead anyway.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

			// set hostname verifier
			HostnameVerifier hostnameVerifier = new CheckedHostnameVerifier(this);
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		} catch (Exception e) {
			e.printStackTrace();
		}

		InputStream input = null;
		RandomAccessFile out = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();			
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("GET");
			// Mode "rw" creates the file if missing and keeps existing bytes, so its length is the
			// resume offset.
			out = new RandomAccessFile(file, "rw");
			long content = out.length();

			out.seek(content);			
			// Shifting by 10 turns the remaining bytes into KB, e.g. total 5,242,880 with
			// 1,048,576 already present gives 4,194,304 >> 10 = 4096, which is compared with
			// getAvailSpace for the destination path.
			long diskSpace = (task.taskInfo.totalSize - content) >> 10;
			long diskSpaceLeft = this.storage.getAvailSpace(task.context, task.taskInfo.getDstPath());

			if(diskSpace > diskSpaceLeft){
				Log.e("AsusWebStorage.java", "executeDownloadFile insufficient storage");
				errorCode=3;
				errorMessage = "insufficient storage";
				return false ;
			}

			ApiConstants apiConst = new ApiConstants();
			String EEE_PROD_ProductModal = "sid=" + apiConst.getSid() + ";"
					+ "c=" + apiConst.getClient() + ";"
					+ "v=" + apiConst.getVersion() + ";"
					+ "x-v=" + WebApi.API_VERSION_4WSP + ";"
					+ "EEE_MANU_Maunfactory=" + apiConst.getManufacturer() + ";"
					+ "EEE_PROD_ProductModal=" + apiConst.getProductModel() + ";"
					+ "OS_VER=" + Build.VERSION.SDK + ";";
			connection.setRequestProperty("extension-pragma", EEE_PROD_ProductModal);
			connection.setRequestProperty("Cookie", EEE_PROD_ProductModal);

			// resume from the current length of the local file
			if(AsusWebStorage.debug) { Log.d("AsusWebStorage.java", "bytes=" + content + "-"); }
			// The range is open-ended, e.g. 1,048,576 bytes on disk gives "bytes=1048576-"; even
			// an empty file sends "bytes=0-".
			connection.setRequestProperty("Range", "bytes=" + content + "-");

			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.connect();

			int status = connection.getResponseCode();	

			long len = 0;		
			if(AsusWebStorage.debug) { Log.d("AsusWebStorage.java", "conn status=" + status); }
			// Only 206 streams data; a 200 counts as success only when the expected size is 0, and
			// any other status, including 200 for a non-empty file, becomes an error.
			if(task.taskInfo.totalSize == 0 && status == HttpURLConnection.HTTP_OK) {
				// empty remote file: nothing to transfer
			}
			else if(status == HttpURLConnection.HTTP_PARTIAL) {				
				// download the file
				input = connection.getInputStream();
				if(content == 0) {
					len = 0;
				}
				int bufferSize = 10 * 1024; // 10240 bytes 
				byte[] buf = new byte[bufferSize];
				while ((len = input.read(buf, 0, bufferSize)) > 0) {
					out.write(buf, 0, (int)len);
					content += len;
					// Sends the running byte count and the total to onProgressUpdate on the UI
					// thread.
					publishProgress(content, task.taskInfo.totalSize );
					if(isCancelled()) {
						// After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so
						// this true result never reaches the move or retry logic.
						return true;
					}
				}
			}
			else {	
				errorCode = storage.convertAwsErrorCode(status);
				errorMessage = "status :" + status;
				return false;
			}
		} catch (IOException e) {
			Log.e("AsusWebStorage.java", "IOException:" + e.toString());
			errorCode = 206;
			errorMessage = e.getMessage();
			return false;
		} catch (Exception e) {
			Log.e("AsusWebStorage.java", "Exception:" + e.toString());
			errorCode = 999;
			errorMessage = e.getMessage();
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null)
				connection.disconnect();
		}
		return true;		
	}

	protected void onPostExecute(Boolean result) {
		Log.d("AsusWebStorage.java", "executeDownLoadFile result:" + result); 

		if(AsusWebStorage.debug) { 
			Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted start ------");
			Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
			Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
			Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted end ------");
		}

		task.downloadOperation = null;
		// The reference is cleared before the pause/cancel check, so even a paused task drops this
		// job.
		if (task.isCancelled() || task.isPaused()) {
			return;
		}
		if(result) {
			task.taskInfo.setTryCounter(0);
			// The final report sends totalSize for both values, so listeners reach 100% even when
			// throttling skipped the last chunks.
			storage.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, task.taskInfo.totalSize);

			// srcFile holds the destination path; its parent folder is created before the storage
			// moves the downloaded file there.
			File srcFile = new File(task.taskInfo.getDstPath());
			String path1 = srcFile.getParent();
			File path2 = new File(path1);
			if(!path2.exists()) {
				path2.mkdirs();
			}
			storage.executeFileMove(task, file, srcFile); 
		}
		else {
			if (AsusWebStorage.debug) {
				Log.d("tracetest", "executeDownloadFile errorCode:" + errorCode);
			}
			// A retry needs a network connection, an error that converts to 999 and fewer than 6
			// earlier tries; it restarts storage.currentTask, which may not be this task.
			if(storage.isNetworkConnected(task.context) && storage.convertAwsErrorCode(errorCode) == 999
					&& task.taskInfo.tryCounter < 6) {
				if (AsusWebStorage.debug) {
					Log.d("tracetest", "executeDownloadFile tryCounter:" + task.taskInfo.tryCounter);
				}
				task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

				if(storage.currentTask != null) {
					if (AsusWebStorage.debug) {
						Log.d("tracetest", "executeDownloadFile try again!");
					}
					storage.currentTask.resume();
					storage.executeTask(storage.currentTask, true);
					return;
				}
			}

			task.taskInfo.setTryCounter(0);
			task.taskInfo.setErrorCode(errorCode);
			task.taskInfo.setErrorMessage(errorMessage);
			// mark the task as failed
			task.setStatus(6, true);	

			// For SD card errors, the file at the cache directory path is deleted and the task's
			// group is removed from the storage.
			if(storage.isSdcardErrorCode(errorCode)) {
				File srcFile = new File(task.taskInfo.getCacheDir());
				boolean isSuccess = srcFile.delete();
				if(AsusWebStorage.debug) { Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess); }

				storage.removeGroup(task.getTaskOperation());				
			}			
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		if (task.isCancelled() || task.isPaused()) {
			return;
		}

		downloadedBytes = progress[0];
		task.taskInfo.transferred = downloadedBytes;
		// Both this task's info and the storage's current task record the same byte count.
		storage.currentTask.taskInfo.transferred =downloadedBytes;

		// dispatch after more than 1% of the total or more than 512 KB
		if (downloadedBytes - lastReportedBytes > (progress[1] * 0.01) || downloadedBytes - lastReportedBytes > (1L << 19)){
			storage.dispatchRangeProgress(task.taskInfo, progress[1], downloadedBytes);  
			lastReportedBytes =downloadedBytes;
		}

	}

	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);
		Log.d("AsusWebStorage.java", "task.downloadOperation Cancelled...");
	}

}
