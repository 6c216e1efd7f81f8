/*
 * Moves a source file, fixed at construction, to a destination passed as the AsyncTask parameter.
 * The work runs on a background thread, and the result is handled on the UI thread. A taken
 * destination name is replaced by a free copy name, and matching FileObjs are renamed to it. The
 * move tries File.renameTo first and falls back to box.copyFile. On success, handleMoveResult
 * saves a cache entry through DownloadUploadCache, sets status 5 and calls box.startNewTask; on
 * failure it stores code 206 and sets status 6.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.File;

class MoveFileTask extends AsyncTask<File, Object, Boolean> {

	private static final String TAG = "DropBox.java";

	final DropBox box;

	final DropBoxIOTask task;

	final File srcFile;

	private File destFile;

	private int errorCode;

	private String errorString;

	MoveFileTask(DropBox box, DropBoxIOTask task, File srcFile) {
		this.box = box;
		this.task = task;
		this.srcFile = srcFile;
	}

	@Override
	protected Boolean doInBackground(File... params) {
		return moveFile(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleMoveResult(result);
	}

	protected Boolean moveFile(File... params) {
		boolean isSuccessToMove = false;
		// Requires at least one File argument; params[0] is the requested destination.
		destFile = params[0];
		// Same clash rule as a copy: makeCopyName is reapplied until the path is free, then any
		// FileObj whose fileId (or full path when fileId is empty) equals the task's file path
		// takes the new name.
		if (destFile.exists()) {
			String newName = FileUtils.makeCopyName(destFile.getAbsolutePath());

			destFile = new File(newName);
			while (destFile.exists()) {
				newName = FileUtils.makeCopyName(destFile.getAbsolutePath());
				destFile = new File(newName);
			}
			Log.d(TAG, "executeMoveTask destFile.getName():"+destFile.getName());
			
			if (box.DEBUG2) Log.d(TAG,"executeMoveTask task.taskInfo.getSrcPath():"+task.taskInfo.getFilePath());
			FileObj[] fileObjs = task.taskInfo.getFileObjs();
			if (fileObjs != null) {
				for (FileObj fileObj : fileObjs) {
					if (box.DEBUG2) Log.d(TAG,"executeMoveTask fileObj.getFileId():"+fileObj.getFileId());
					if(fileObj.getFileId()!=null && fileObj.getFileId().length()!=0){
						if (fileObj.getFileId().equals(task.taskInfo.getFilePath())) {
							if (box.DEBUG2) Log.d(TAG,"executeMoveTask fileId equals");
							fileObj.setFileName(destFile.getName());
						}
					}else{
						if (fileObj.getFullPath().equals(task.taskInfo.getFilePath())) {
							if (box.DEBUG2) Log.d(TAG,"executeMoveTask fullPath equals");
							fileObj.setFileName(destFile.getName());
						}
					}
				}
				task.taskInfo.setFileObjs(fileObjs);
			}
		}
		
		// Only the destination path is set here; the file name is updated in handleMoveResult,
		// once the move has succeeded.
		task.taskInfo.setDstPath(destFile.getAbsolutePath());

		isSuccessToMove = srcFile.renameTo(destFile);
		if (box.DEBUG2) Log.d(TAG,"executeMoveTask renameSuccess:"+isSuccessToMove);

		// File.renameTo can fail, for example across filesystems such as internal and external
		// storage, so the bytes are copied through box.copyFile instead.
		if (!isSuccessToMove) {
			boolean isSuccess = box.copyFile(srcFile, destFile);

			if (isSuccess) {
				return true;
			} else {
				errorCode = 206;
				errorString = "copy error!";
				return false;
			}
		}

		return true;
	}

	protected void handleMoveResult(Boolean result) {
		if (box.DEBUG2) {
			Log.d(TAG, "----- [executeMoveTask] onPostExecute start ------");
			Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
			Log.d(TAG, "  status = " + task.taskInfo.getState());
			Log.d(TAG, "  oriFilePath = " + srcFile.getAbsolutePath());
			if (destFile != null) {
				Log.d(TAG, "  dstFilePath = " + destFile.getAbsolutePath());
			}
			Log.d(TAG, "  errorCode   = " + errorCode);
			Log.d(TAG, "  errorString = " + errorString);
			Log.d(TAG, "  task.isCancel():"+task.isCanceled()+" task.isPause():"+task.isPaused());
			Log.d(TAG, "----- [executeMoveTask] onPostExecute end ------");
		}

		// Cancel or pause wins over the result, and the task's state is left as it is.
		if (task.isCanceled() || task.isPaused()) {
			return;
		}
		
		if (box.DEBUG2) Log.d(TAG, " executeMoveTask, result:"+result);
		if (result) {
			DownloadUploadCache.getInstance().saveFileToCache(task.taskInfo.getDstPath(),
					task.taskInfo.getTaskId(), task.taskInfo.getFilePath(),
					task.taskInfo.getTotalSize(), task.taskInfo.getSrcPath(),
					task.taskInfo.getId(), task.taskInfo.getFileName());
			
			// destFile is non-null here, because moveFile always assigns it from params[0] before
			// returning true.
			task.taskInfo.setFileName(destFile.getName());

			task.setStatus(5, true);
			box.startNewTask(task);
		} else {
			task.taskInfo.setRetryCount(errorCode);
			task.taskInfo.setTag(errorString);
			task.setStatus(6, true);
		}
	}
}
