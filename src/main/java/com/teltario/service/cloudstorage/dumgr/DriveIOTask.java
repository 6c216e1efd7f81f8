/*
 * Holds one transfer's taskInfo and the AsyncTasks working on it, and applies state changes. Codes
 * used here are 2 for cancelled, 3 for paused and 4 on resume, with 6 set by the download task
 * when it finishes. cancel and pause stop the operations belonging to the transfer's direction and
 * null them. setStatus then stores the new state, queues a StatusUpdater on drive.dbExecutor to
 * persist it, and can notify the UI through drive.dispatchStatus.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.util.Log;

class DriveIOTask {
	final GoogleDrive drive;

	com.teltario.service.cloudstorage.dumgr.GoogleDrive.GoogleDriveTaskInfo taskInfo;
	/**
	 * Each operation field holds a running AsyncTask or null. cancel and pause cancel the non-null
	 * ones and null them, and the download and checksum tasks null their own field when they
	 * finish.
	 */
	android.os.AsyncTask<Void, Long, Boolean> downloadOperation;
	android.os.AsyncTask<Void, Long, Boolean> uploadOperation;
	android.os.AsyncTask<Void, Long, Boolean> secondaryOperation;
	android.os.AsyncTask<Void, Long, Boolean> tertiaryOperation;
	Context context;

	DriveIOTask(GoogleDrive drive, Context context,GoogleDrive.GoogleDriveTaskInfo taskInfo) {
		this.drive = drive;
		this.context = context;
		this.taskInfo = taskInfo;
	}
	
	/**
	 * The cast requires the task group to be a DriveFileTask; any other group throws
	 * ClassCastException.
	 */
	public com.teltario.service.cloudstorage.dumgr.DriveFileTask getTask() {
		return (DriveFileTask) taskInfo.getTaskGroup();
	}
	
	/**
	 * Once the state is 2, every later change is ignored, so a cancelled transfer cannot be
	 * paused, resumed or finished. The check runs before the state changes, which lets cancel()
	 * itself still set 2. Persistence happens asynchronously on dbExecutor, with the status
	 * captured in the StatusUpdater.
	 */
	void setStatus(int status, boolean dispatchToUI) {
		if (GoogleDrive.debugLog) {
			Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus start ------");
			Log.d("GoogleDrive.java", "  fileName    = " + taskInfo.getFileName());
			Log.d("GoogleDrive.java", "  last status = " + taskInfo.getState());
			Log.d("GoogleDrive.java", "  new  status = " + status);
			Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus end ------");
		}
		if (isCancelled()) {
			return;
		}
		if (taskInfo.getState() != status) {
			taskInfo.setState(status);
			drive.dbExecutor.execute(new StatusUpdater(this,status));
			if (dispatchToUI) {
				drive.dispatchStatus(taskInfo, status);
			}
		} else {
			// Repeating a pause still reaches the UI even though the state is unchanged; other
			// repeated states are silent.
			if (taskInfo.getState() == 3 && dispatchToUI) {
				drive.dispatchStatus(taskInfo, status);
			}
		}
	}
	
	public String getTaskKey() {
		return getTask().getLocalPath();
	}
	
	boolean isCancelled() {
		return taskInfo.getState() == 2;
	}
	
	boolean isPaused() {
		return taskInfo.getState() == 3;
	}
	
	boolean isRunning4() {
		return taskInfo.isActive();
	}
	
	boolean isDownloadTask() {
		return taskInfo.isDownload();
	}
	
	boolean isUploadTask() {
		return taskInfo.isUpload();
	}

	void cancel() {
		if (GoogleDrive.debugLog) {
			Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] cancel start ------");
			Log.d("GoogleDrive.java", "  fileName = " + taskInfo.getFileName());
			Log.d("GoogleDrive.java", "  status = " + taskInfo.getState());
			Log.d("GoogleDrive.java", "  isRunning() = " + isRunning4());
			Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = "+ downloadOperation);
			Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = "+ uploadOperation);
			Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] cancel end ------");
		}
		// Operations are stopped only while the transfer is active, but the state becomes
		// cancelled in every case.
		if (isRunning4() == true) {
			if (isDownloadTask()) {
				if (downloadOperation != null) {
					// Passing true lets AsyncTask interrupt the worker thread if it is running.
					downloadOperation.cancel(true);
					downloadOperation = null;
				}
				if(secondaryOperation != null) {
					secondaryOperation.cancel(true);
					secondaryOperation = null;
				}
				if(tertiaryOperation != null) {
					tertiaryOperation.cancel(true);
					tertiaryOperation = null;
				}
			} else if (isUploadTask()) {
				if (uploadOperation != null) {
					uploadOperation.cancel(true);
					uploadOperation = null;
				}
			}
		}
		setStatus(2, true);
	}

	void pause() {
		if (GoogleDrive.debugLog) {
			Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] pause start ------");
			Log.d("GoogleDrive.java", "  fileName = " + taskInfo.getFileName());
			Log.d("GoogleDrive.java", "  status = " + taskInfo.getState());
			Log.d("GoogleDrive.java", "  progress = " + taskInfo.getTransferred());
			Log.d("GoogleDrive.java", "  isRunning() = " + isRunning4());
			Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = "+ downloadOperation);
			Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = "+ uploadOperation);
			Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] pause end ------");
		}
		// Besides active transfers, pause also applies to state 0. In any other state it does
		// nothing, and the state stays as it was.
		if (isRunning4() || taskInfo.getState() == 0) {
			if (isDownloadTask()) {
				if (downloadOperation != null) {
					downloadOperation.cancel(true);
					downloadOperation = null;
				}
				if(secondaryOperation != null) {
					secondaryOperation.cancel(true);
					secondaryOperation = null;
				}
				if(tertiaryOperation != null) {
					tertiaryOperation.cancel(true);
					tertiaryOperation = null;
				}
			} else if (isUploadTask()) {
				if (uploadOperation != null) {
					uploadOperation.cancel(true);
					uploadOperation = null;
				}
			}
			setStatus(3, true);
		}
	}

	/**
	 * Only records state 4 and notifies the UI; no AsyncTask is started here.
	 */
	void resume() {
		if (GoogleDrive.debugLog) {
			Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] resume start ------");
			Log.d("GoogleDrive.java", "  fileName = " + taskInfo.getFileName());
			Log.d("GoogleDrive.java", "  status = " + taskInfo.getState());
			Log.d("GoogleDrive.java", "  isRunning() = " + isRunning4());
			Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = "+ downloadOperation);
			Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = "+ uploadOperation);
			Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] resume end ------");
		}
		if (isCancelled()) {
			return;
		}
		setStatus(4, true);
	}

}
