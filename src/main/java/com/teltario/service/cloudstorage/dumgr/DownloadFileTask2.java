/*
 * Resumes a download into localFile by requesting only the bytes after those already on disk. It
 * publishes progress as it goes, and on completion either moves the file to its destination or
 * chooses between retry and failure. downloadFile runs on the worker thread; publishProgress
 * reaches onProgress on the UI thread, and onPostExecute hands the result to onDownloadCompleted.
 * Errors caught in the worker are kept in errorCode and errorMessage. onDownloadCompleted
 * classifies them through drive.getRemovalByErrorCode.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

class DownloadFileTask2 extends AsyncTask<Void, Long, Boolean> {
	
	final GoogleDrive drive;
	final DriveIOTask task;
	final File localFile;
	final com.google.api.services.drive.Drive driveService;
	private long downloadedBytes = 0;
	private long lastReportedBytes = 0;
	private volatile int errorCode;
	private volatile String errorMessage;
	
	DownloadFileTask2(GoogleDrive drive, DriveIOTask task, File localFile, com.google.api.services.drive.Drive driveService) {
		super();
		this.drive = drive;
		this.task = task;
		this.localFile = localFile;
		this.driveService = driveService;
	}
	
	// Continues the download from the end of the partial local file using a range request
	protected Boolean downloadFile(Void... params) {
		// Never set to true, so the only true result is the return inside the read loop. Every
		// exception path ends with false.
		boolean downloadResult = false;
		RandomAccessFile out = null;
		InputStream inputStream = null;
		
		try {
			if(GoogleDrive.debugLog) {
				Log.d("GoogleDrive.java","downloadOperation  task.taskInfo.remotePath:" + task.taskInfo.remotePath 
						+ " task.taskInfo.srcPath:"+task.taskInfo.srcPath);
			}
			// An empty or null srcPath skips the transfer entirely and yields false with errorCode
			// still 0.
			if(task.taskInfo.srcPath != null && task.taskInfo.srcPath.length() > 0) {
				long progress = 0L;
				// Mode "rw" creates the file if it is missing. Its existing length becomes the
				// resume offset: with 3,000,000 bytes on disk, the write position moves there and
				// the header asks for "bytes=3000000-".
				out = new RandomAccessFile(localFile, "rw");
				progress = out.length();
				out.seek(progress);
				if(GoogleDrive.debugLog) {
					Log.d("GoogleDrive.java","seek progress:" + progress + " task.taskInfo.transferred:"+task.taskInfo.transferred);
				}
				// Shifting by 10 turns the remaining bytes into units of 1024, which are compared
				// with getAvailSpace. Example: totalSize 10,485,760 and progress 2,097,152 give
				// 8,388,608 >> 10 = 8192.
				long requireSize = (task.taskInfo.totalSize - progress) >> 10;
				if(requireSize > drive.getAvailSpace(task.context, task.taskInfo.dstPath)) {
					Log.e("GoogleDrive.java","executeDownloadFile insufficient storage");
					errorCode = 3;
					errorMessage = "insufficient storage";
					return false;
				}
				com.google.api.client.http.HttpHeaders headers = new com.google.api.client.http.HttpHeaders();
				headers.setRange("bytes=" + progress + "-");
				com.google.api.client.http.HttpRequest request = driveService
						.getRequestFactory()
						.buildGetRequest(new com.google.api.client.http.GenericUrl(task.taskInfo.srcPath));
				request.setHeaders(headers);
				com.google.api.client.http.HttpResponse response = request.execute();
				inputStream = response.getContent();
				// a 200 carries the whole file, which is then written from its start
				if (response.getStatusCode() == 200 && progress != 0) {
					out.setLength(0);
					progress = 0;
				}
				if (inputStream != null) {
					int bufferSize = 10 * 1024;
					progress = progress == 0 ? 0 : progress;
					int nRead = 0;
					byte[] data = new byte[bufferSize];
					do {
						nRead = inputStream.read(data, 0, bufferSize);
						
						// A read of 0 or -1 ends the loop. Only -1 before totalSize is reached
						// counts as a short stream and returns false; a read of 0 returns true.
						if(nRead <= 0) {
							if(GoogleDrive.debugLog) {
								Log.d("GoogleDrive.java","nRead:" + nRead + " total:" + progress + " task.taskInfo.size:"+task.taskInfo.totalSize);
							}
							if(nRead == -1 && progress < task.taskInfo.totalSize) {
								inputStream.close();
								out.close();
								return false;
							}
							return true;
						}
						out.write(data, 0, nRead);
						progress += nRead;
						// The running total and totalSize become progress[0] and progress[1] in
						// onProgress.
						publishProgress(progress, task.taskInfo.totalSize);
					} while (!isCancelled());
					
					// Reached only when cancelled between reads, so a cancelled transfer reports
					// false.
					inputStream.close();
					out.close();
					return false;
				} else {
					if(GoogleDrive.debugLog) {
						Log.d("GoogleDrive.java","downloadOperation - inputStream is null");
					}
				}
			}
		} catch(com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
			Log.e("GoogleDrive.java", e.toString());
			errorCode = 2;
			errorMessage = e.getMessage();
		} catch(com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
			Log.e("GoogleDrive.java", e.toString());
			// For error responses from the Drive API, the code comes from drive's own mapping
			// rather than a fixed value.
			errorCode = drive.mapExceptionToErrorCode(e);
			errorMessage = e.getMessage();
		} catch(FileNotFoundException e) {
			Log.e("GoogleDrive.java", e.toString());
			errorCode = 104;
			errorMessage = e.getMessage();
		} catch(IOException e) {
			Log.e("GoogleDrive.java", e.toString());
			errorCode = 206;
			errorMessage = e.getMessage();
		} catch (Exception e) {
			Log.e("GoogleDrive.java", e.toString());
			errorCode = 999;
			errorMessage = e.getMessage();
		} finally {
			// These closes also run after the early returns that already closed both streams;
			// failures here are ignored.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e2) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e2) {
			}
		}
		return downloadResult;
	}
	
	protected void onDownloadCompleted(Boolean result) {
		
		if (GoogleDrive.debugLog) {
			Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
			Log.d("GoogleDrive.java", "  result = " + result);
			Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
			Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getState());
			Log.d("GoogleDrive.java", "  isfirst = " + (task.taskInfo == task.getTask().getTaskInfo(0)));
			Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
		}
		// Cleared before the state checks, so cancel() and pause() no longer target this finished
		// task.
		task.downloadOperation = null;
		if (task.isCancelled() || task.isPaused()) {
			return;
		}
		
		// On success, the status counter is reset, a final 100% progress is dispatched, the parent
		// directory is created if needed, and the partial file is moved to the destination path.
		if(result == true) {
			task.taskInfo.setStatus(0);
			
			// for task progress 
			drive.dispatchRangeProgress(task.taskInfo, task.taskInfo.totalSize, 
					task.taskInfo.totalSize);
			
			File dstFile = new File(task.taskInfo.getDstPath());
			String storagePath = dstFile.getParent();
			File dstLocalFile = new File(storagePath);
			if(!dstLocalFile.exists()) {
				dstLocalFile.mkdirs();
			}
			drive.moveLocalFile(task, localFile, dstFile);
		} else {
			// Classification 0 gives up: state 6 with UI dispatch, the cache directory deleted,
			// and the group removed so the next one starts. Classification 2 does the same but
			// keeps the cache directory. Any other value is treated as retryable.
			if(drive.getRemovalByErrorCode(errorCode) == 0) {
				task.taskInfo.setStatus(0);
				task.taskInfo.setRetryCount(errorCode);
				task.taskInfo.setTag(errorMessage);
				task.setStatus(6, true);
				boolean isSuccess = new File(task.taskInfo.getCacheDir()).delete();
				if(GoogleDrive.debugLog) {
					Log.d("GoogleDrive.java", "isSuccess:"+isSuccess);
				}
				drive.removeGroupAndStartNext(task.getTask());
			} else if(drive.getRemovalByErrorCode(errorCode) == 2) {
				task.taskInfo.setStatus(0);
				task.taskInfo.setRetryCount(errorCode);
				task.taskInfo.setTag(errorMessage);
				task.setStatus(6, true);
				drive.removeGroupAndStartNext(task.getTask());
			} else {
				// taskInfo.status serves as an attempt counter here. It is reset to 0 whenever the
				// transfer ends for good.
				task.taskInfo.setStatus(task.taskInfo.status+1);
	
				if (GoogleDrive.debugLog) {
					Log.d("GoogleDrive.java", "downloadOperation tryCounter:"+ task.taskInfo.status + " mCurTask.taskInfo.taskId:"+drive.currentTask.taskInfo.taskId);
				}
				// While the network is up, up to 100 attempts move to state 6 without UI dispatch
				// and call drive.deleteFile on the current task's id. Otherwise the error is
				// recorded and the UI is told.
				if(drive.isNetworkConnected(task.context) && task.taskInfo.status <= 100) {
					task.setStatus(6, false);
					drive.deleteFile(drive.currentTask.taskInfo.taskId);
				} else {
					task.taskInfo.setStatus(0);
					task.taskInfo.setRetryCount(errorCode);
					task.taskInfo.setTag(errorMessage);
					task.setStatus(6, true);
				}
			}
		}
	}
	
	/**
	 * controller dispatching progress update to UI dynamically
	 */
	protected void onProgress(Long... progress) {
		// Progress arriving after a cancel or pause is dropped.
		if (task.isCancelled() || task.isPaused()) {
			return;
		}
		downloadedBytes = progress[0];
		task.taskInfo.transferred = downloadedBytes;
		drive.currentTask.taskInfo.transferred = downloadedBytes;
		// Throttles UI updates to steps of more than 1% of the total or more than 512 KiB. For 100
		// MB, 1% is 1,048,576 bytes, so the 524,288-byte rule fires first; for 10 MB, 1% (104,857
		// bytes) fires first.
		if(downloadedBytes - lastReportedBytes > (progress[1].longValue() * 0.01)
				|| downloadedBytes - lastReportedBytes > 512 * 1024) {
			drive.dispatchRangeProgress(task.taskInfo, progress[1].longValue(), downloadedBytes);
			lastReportedBytes = downloadedBytes;
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return downloadFile(params);
	}
	
	@Override
	protected void onCancelled() {
		Log.d("GoogleDrive.java", "downloadOperation onCancelled");
		// After cancel(), AsyncTask calls this instead of onPostExecute, so onDownloadCompleted
		// does not run and only the attempt counter is reset.
		task.taskInfo.setStatus(0);
		super.onCancelled();
		
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onDownloadCompleted(result);
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
		onProgress(progress);
	}
}
