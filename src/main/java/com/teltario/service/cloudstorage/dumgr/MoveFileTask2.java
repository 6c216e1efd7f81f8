/*
 * Moves oriFile to the destination passed to execute on a background thread, then records the
 * outcome on the UI thread. A name clash is resolved by asking FileUtils.makeCopyName for new
 * names until one is free, and the matching FileObj entry is renamed to match. The move tries
 * renameTo first and falls back to drive.copyFile. On success the file is entered in
 * DownloadUploadCache, the task gets status 5 and the drive continues with retryOrNextTask. On
 * failure the error is stored in the task info and status 6 is set.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;

class MoveFileTask2 extends AsyncTask<File, Long, Boolean> {
	final GoogleDrive drive;
	final DriveIOTask task;
	final File oriFile;
	private File destFile;
	private volatile int errorCode;
	private volatile String errorString;

	MoveFileTask2(GoogleDrive drive, DriveIOTask task, File oriFile) {
		this.drive = drive;
		this.task = task;
		this.oriFile = oriFile;
	}

	@Override
	protected Boolean doInBackground(File... params) {
		// The destination is the first argument to execute; any further arguments are ignored.
		destFile = params[0];
		if (destFile.exists()) {
			destFile = new File(FileUtils.makeCopyName(destFile.getAbsolutePath()));
			// makeCopyName is applied to the previous candidate each time, repeating until a path
			// that does not exist is found.
			while(destFile.exists()) {
				destFile = new File(FileUtils.makeCopyName(destFile.getAbsolutePath()));
			}
			Log.d("GoogleDrive.java", "executeMoveTask" + " destFile.getName():" + destFile.getName());
			FileObj fileObjs[] = task.taskInfo.getFileObjs();
			if( fileObjs != null ) {
				for( FileObj fileObj : fileObjs ) {
					// Only the FileObj whose full path equals the task's remote path receives the
					// new file name.
					if( fileObj.getFullPath().equals(task.taskInfo.getRemotePath()) ) {
						if( GoogleDrive.debugLog ) {
							Log.d("GoogleDrive.java", "executeMoveTask equals");
						}
						fileObj.setFileName(destFile.getName());
					}
				}
				task.taskInfo.setFileObjs(fileObjs);
			}
		}
		// The destination path is recorded before the move, so it is set even if the move fails.
		task.taskInfo.setDstPath(destFile.getAbsolutePath());
		boolean renameSuccess = oriFile.renameTo(destFile);
		if( GoogleDrive.debugLog ) {
			Log.d("GoogleDrive.java", "executeMoveTask" + " renameSuccess:" + renameSuccess);
		}
		// renameTo can fail, for example across file systems. Only a failure of the copy fallback
		// counts as an error, so errorCode is always 206 on the failing path.
		if( !renameSuccess ) {
			boolean copySuccess = drive.copyFile(oriFile, destFile);
			if( copySuccess ) {
				return true;
			} else {
				errorCode = 206;
				errorString = "copy error!";
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (GoogleDrive.debugLog) {
			Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute start ------");
			Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
			Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getState());
			Log.d("GoogleDrive.java", "  oriFilePath = " + oriFile.getAbsolutePath());
			if(destFile != null) {
				Log.d("GoogleDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
			}
			Log.d("GoogleDrive.java", "  errorCode   = " + errorCode);
			Log.d("GoogleDrive.java", "  errorString = " + errorString);
			Log.d("GoogleDrive.java", "  task.isCancel():" + task.isCancelled() + " task.isPause():" + task.isPaused());
			Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute end ------");
		}
		// A cancelled or paused task gets no status change and no cache entry, so the result of
		// the move is dropped.
		if (task.isCancelled() || task.isPaused()) {
			return;
		}
		if( GoogleDrive.debugLog ) {
			Log.d("GoogleDrive.java", "executeMoveTask" + " result:" + result);
		}
		if( result ) {
			DownloadUploadCache.getInstance().saveFileToCache(task.taskInfo.getDstPath(),
					task.taskInfo.getTaskId(),
					task.taskInfo.getRemotePath(),
					task.taskInfo.getTotalSize(),
					task.taskInfo.getSrcPath(),
					task.taskInfo.getId(),
					task.taskInfo.getFileName());
			// The file name is updated only after saveFileToCache, which still receives the old
			// name from getFileName.
			task.taskInfo.setFileName(destFile.getName());
			task.setStatus(5, true);
			drive.retryOrNextTask(task);
		} else {
			// The error code is stored in the retry-count field and the message in the tag.
			task.taskInfo.setRetryCount(errorCode);
			task.taskInfo.setTag(errorString);
			task.setStatus(6, true);
		}
	}
}
