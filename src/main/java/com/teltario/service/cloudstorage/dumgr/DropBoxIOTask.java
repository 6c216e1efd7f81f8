/*
 * Holds the per-file state of one Dropbox transfer: its task info, whose state drives every
 * decision, and references to the AsyncTasks that run its init, checksum, download, thumbnail or
 * upload steps. cancel and pause abort whichever step tasks are live and then set the state to 2
 * or 3 through setStatus; resume sets 4 unless the task is cancelled. setStatus records each real
 * change by queueing a StatusRunnable on the owner's dbExecutor and, if asked, reports it through
 * dispatchStatus. Once the state is 2, setStatus ignores every later change.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

class DropBoxIOTask {
	final DropBox owner;
	Context context;
	DropBox.DropBoxTaskInfo taskInfo;

	/**
	 * References to in-flight step tasks. cancel and pause cancel each one with interruption and
	 * set it to null, and CheckDownloadTask clears checksumTask itself when it finishes.
	 */
	AsyncTask<Void, Long, Boolean> uploadTask;
	AsyncTask<Void, Long, Boolean> downloadTask;
	AsyncTask<Void, Long, Boolean> thumbnailTask;
	AsyncTask<Void, Long, Boolean> checksumTask;
	AsyncTask<Void, Long, Boolean> initTask;

	DropBoxIOTask(DropBox owner, Context context, DropBox.DropBoxTaskInfo taskInfo) {
		this.owner = owner;
		this.context = context;
		this.taskInfo = taskInfo;
	}

	public DropBoxOperation getOperation() {
		return (DropBoxOperation) taskInfo.getTaskGroup();
	}

	void setStatus(int status, boolean notify) {
		if (DropBox.DEBUG2) {
			Log.d("DropBox.java", "----- [DropBoxIOTask] setStatus start ------");
			Log.d("DropBox.java", "  fileName    = " + taskInfo.getFileName());
			Log.d("DropBox.java", "  last status = " + taskInfo.getState());
			Log.d("DropBox.java", "  new  status = " + status);
			Log.d("DropBox.java", "  sendCallback = " + notify);
			Log.d("DropBox.java", "----- [DropBoxIOTask] setStatus end ------");
		}

		// The cancelled check runs before the state changes, so the setStatus(2, true) at the end
		// of cancel still goes through, and only calls after it are ignored.
		if (isCanceled()) {
			return;
		}

		if (taskInfo.getState() != status) {
			taskInfo.setState(status);
			// taskInfo is updated first and the database write runs later on dbExecutor, so the
			// stored state can briefly lag behind the in-memory one.
			owner.dbExecutor.execute(new StatusRunnable(this, status));
			if (notify) {
				owner.dispatchStatus(taskInfo, status);
			}
		} else {
			// A repeated pause with notify set is reported again even though nothing changed,
			// without another database write; any other unchanged state is a no-op.
			if (taskInfo.getState() == 3 && notify)
				owner.dispatchStatus(taskInfo, status);
		}
	}

	public String getRemotePath() {
		return getOperation().getRemotePath2();
	}

	boolean isCanceled() {
		return taskInfo.getState() == 2;
	}

	boolean isPaused() {
		return taskInfo.getState() == 3;
	}

	boolean isRunning3() {
		return taskInfo.isActive();
	}

	boolean isDownloadTask() {
		return taskInfo.isDownload();
	}

	boolean isUploadTask() {
		return taskInfo.isUpload();
	}


	void cancel() {

		if(DropBox.DEBUG2) {
			Log.d("DropBox.java", "----- [DropBoxIOTask] cancel start ------");
			Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
			Log.d("DropBox.java", "  status = " + taskInfo.getState());
			Log.d("DropBox.java", "  isRunning() = " + isRunning3());
			Log.d("DropBox.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + downloadTask);
			Log.d("DropBox.java", "  isUpLoadTask()   = " + isUploadTask()   + " uploadOperation   = " + uploadTask);
			Log.d("DropBox.java", "----- [DropBoxIOTask] cancel end ------");
		}

		// Only an active task has step tasks to abort: a download may have any of four pending, an
		// upload only one. The state becomes 2 even when nothing was running.
		if (isRunning3()) {
			if (isDownloadTask()) {
				if (initTask != null) {
					initTask.cancel(true);
					initTask = null;
				}

				if (downloadTask != null) {
					downloadTask.cancel(true);
					downloadTask = null;
				}
				if (thumbnailTask != null) {
					thumbnailTask.cancel(true);
					thumbnailTask = null;
				}
				if (checksumTask != null) {
					checksumTask.cancel(true);
					checksumTask = null;
				}
			} else if (isUploadTask() && uploadTask != null) {
				uploadTask.cancel(true);
				uploadTask = null;
			}
		}
		setStatus(2, true);
	}

	void pause(){

		if(DropBox.DEBUG2){
			Log.d("DropBox.java", "----- [DropBoxIOTask] pause start ------");
			Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
			Log.d("DropBox.java", "  status = " + taskInfo.getState());
			Log.d("DropBox.java", "  isRunning() = " + isRunning3());
			Log.d("DropBox.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + downloadTask);
			Log.d("DropBox.java", "  isUpLoadTask()   = " + isUploadTask()   + " uploadOperation   = " + uploadTask);
			Log.d("DropBox.java", "----- [DropBoxIOTask] pause end ------");
		}

		// Unlike cancel, a task in state 0 can also be paused; for any other inactive state
		// nothing is aborted and the status is left as it is.
		if (isRunning3() || taskInfo.getState() == 0) {
			if (isDownloadTask()) {
				if (initTask != null) {
					initTask.cancel(true);
					initTask = null;
				}

				if (downloadTask != null) {
					downloadTask.cancel(true);
					downloadTask = null;
				}
				if (thumbnailTask != null) {
					thumbnailTask.cancel(true);
					thumbnailTask = null;
				}
				if (checksumTask != null) {
					checksumTask.cancel(true);
					checksumTask = null;
				}
			} else if (isUploadTask() && uploadTask != null) {
				uploadTask.cancel(true);
				uploadTask = null;
			}
			setStatus(3, true);
		}
	}

	void resume() {
		if(DropBox.DEBUG2){
			Log.d("DropBox.java", "----- [DropBoxIOTask] resume start ------");
			Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
			Log.d("DropBox.java", "  status = " + taskInfo.getState());
			Log.d("DropBox.java", "  isRunning() = " + isRunning3());
			Log.d("DropBox.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + downloadTask);
			Log.d("DropBox.java", "  isUpLoadTask()   = " + isUploadTask()   + " uploadOperation   = " + uploadTask);
			Log.d("DropBox.java", "----- [DropBoxIOTask] resume end ------");
		}

		// A cancelled task cannot be resumed; otherwise state 4 is set whatever the current state
		// is.
		if ( !isCanceled() ) {
			setStatus(4, true);
		}
	}
}
