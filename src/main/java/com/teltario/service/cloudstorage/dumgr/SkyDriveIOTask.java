/*
 * Wraps one SkyDrive transfer: the shared taskInfo, handles to the async work running for it, and
 * the state changes that start and stop that work. State 2 means cancelled and state 3 means
 * paused. setStatus stores a new state only when it differs, queues a StatusUpdateRunnable on the
 * drive's group executor and, when asked, dispatches the change to listeners. cancel, pause and
 * resume drop running handles as needed and then go through setStatus, and once a task is
 * cancelled every later setStatus call is ignored.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

class SkyDriveIOTask {
    final SkyDrive drive;
    SkyDrive.SkyDriveTaskInfo taskInfo;
    Context context;
    /**
     * cancel and pause cancel and null whichever handles are set; the upload runnables clear
     * uploadOperation and QuotaCheckTask clears quotaCheckTask when they finish.
     */
    AsyncTask<Void, Long, Boolean> downloadTask;
    com.microsoft.live.LiveOperation uploadOperation;
    AsyncTask<?, ?, ?> moveTask;
    AsyncTask<?, ?, ?> thumbnailTask;
    AsyncTask<?, ?, ?> quotaCheckTask;

    SkyDriveIOTask(final SkyDrive drive, final Context context, final SkyDrive.SkyDriveTaskInfo taskInfo) {
        this.drive = drive;
        this.context = context;
        this.taskInfo = taskInfo;
    }

    /**
     * Casts the info's group, so this throws ClassCastException if the info belongs to another
     * TaskGroup type.
     */
    public SkyDriveTask getTask() {
        return (SkyDriveTask) taskInfo.getTaskGroup();
    }

    /**
     * Ignored once the task is cancelled. A real change is stored, queued for updateTaskStatus on
     * the group executor and, with flag true, dispatched to listeners. Setting the same state
     * again does nothing, except for paused state 3 with flag true, which re-dispatches without
     * queueing another update.
     */
    void setStatus(final int status, final boolean flag) {
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "----- [SkyDriveIOTask] setStatus start ------");
            Log.d("SkyDrive.java", "  fileName    = " + taskInfo.getFileName());
            Log.d("SkyDrive.java", "  last status = " + taskInfo.getState());
            Log.d("SkyDrive.java", "  new  status = " + status);
            Log.d("SkyDrive.java", "----- [SkyDriveIOTask] setStatus end ------");
        }
        if (isCancelled()) {
            return;
        }
        if (taskInfo.getState() != status) {
            taskInfo.setState(status);
            drive.groupExecutor.execute(new StatusUpdateRunnable(this, status));
            if (flag) {
                drive.dispatchStatus(taskInfo, status);
            }
        } else if (taskInfo.getState() == 3 && flag) {
            drive.dispatchStatus(taskInfo, status);
        }
    }

    /**
     * getFileId, getErrorCode and getTotalBytes read the owning group's target path, current index
     * and completed bytes.
     */
    public String getFileId() {
        return getTask().getTargetPath();
    }

    public int getErrorCode() {
        return getTask().getCurrentIndex();
    }

    public long getTotalBytes() {
        return getTask().getBytesDone();
    }

    boolean isCancelled() {
        return taskInfo.getState() == 2;
    }

    boolean isPaused() {
        return taskInfo.getState() == 3;
    }

    boolean isRunning() {
        return taskInfo.isActive();
    }

    boolean isDownload() {
        return taskInfo.isDownload();
    }

    boolean isUpload() {
        return taskInfo.isUpload();
    }

    /**
     * Stops running work and then sets state 2 with a dispatch. For a download all four async
     * handles are cancelled with interruption. An upload only cancels its LiveOperation; a pending
     * quota check instead returns early in onQuotaChecked because the state is then 2.
     */
    void cancel() {
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "----- [SkyDriveIOTask] cancel start ------");
            Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
            Log.d("SkyDrive.java", "  status = " + taskInfo.getState());
            Log.d("SkyDrive.java", "  isRunning() = " + isRunning());
            Log.d("SkyDrive.java", "  isDownLoadTask() = " + isDownload() + " downloadOperation = " + downloadTask);
            Log.d("SkyDrive.java", "  isUpLoadTask()   = " + isUpload() + " uploadOperation   = " + uploadOperation);
            Log.d("SkyDrive.java", "----- [SkyDriveIOTask] cancel end ------");
        }
        if (isRunning()) {
            if (isDownload()) {
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }
                if (thumbnailTask != null) {
                    thumbnailTask.cancel(true);
                    thumbnailTask = null;
                }
                if (moveTask != null) {
                    moveTask.cancel(true);
                    moveTask = null;
                }
                if (quotaCheckTask != null) {
                    quotaCheckTask.cancel(true);
                    quotaCheckTask = null;
                }
            } else if (isUpload() && uploadOperation != null) {
                uploadOperation.cancel();
                uploadOperation = null;
            }
        }
        setStatus(2, true);
    }

    void pause() {
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "----- [SkyDriveIOTask] pause start ------");
            Log.d("SkyDrive.java", "  time=" + System.currentTimeMillis());
            Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
            Log.d("SkyDrive.java", "  status = " + taskInfo.getState());
            Log.d("SkyDrive.java", "  isRunning() = " + isRunning());
            Log.d("SkyDrive.java", "  isDownLoadTask() = " + isDownload() + " downloadOperation = " + downloadTask);
            Log.d("SkyDrive.java", "  isUpLoadTask()   = " + isUpload() + " uploadOperation   = " + uploadOperation);
            Log.d("SkyDrive.java", "----- [SkyDriveIOTask] pause end ------");
        }
        // Pausing also applies to a task in state 0, not only to a running one; for any other
        // state nothing happens, not even a dispatch.
        if (isRunning() || taskInfo.getState() == 0) {
            if (isDownload()) {
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }
                if (thumbnailTask != null) {
                    thumbnailTask.cancel(true);
                    thumbnailTask = null;
                }
                if (moveTask != null) {
                    moveTask.cancel(true);
                    moveTask = null;
                }
                if (quotaCheckTask != null) {
                    quotaCheckTask.cancel(true);
                    quotaCheckTask = null;
                }
            } else if (isUpload() && uploadOperation != null) {
                uploadOperation.cancel();
                uploadOperation = null;
            }
            setStatus(3, true);
        }
    }

    /**
     * Does nothing to a cancelled task; otherwise it only sets state 4 with a dispatch and starts
     * no work itself.
     */
    void resume() {
        if (SkyDrive.debugEnabled) {
            Log.d("SkyDrive.java", "----- [SkyDriveIOTask] resume start ------");
            Log.d("SkyDrive.java", "  time=" + System.currentTimeMillis());
            Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
            Log.d("SkyDrive.java", "  status = " + taskInfo.getState());
            Log.d("SkyDrive.java", "  isRunning() = " + isRunning());
            Log.d("SkyDrive.java", "  isDownLoadTask() = " + isDownload() + " downloadOperation = " + downloadTask);
            Log.d("SkyDrive.java", "  isUpLoadTask()   = " + isUpload() + " uploadOperation   = " + uploadOperation);
            Log.d("SkyDrive.java", "----- [SkyDriveIOTask] resume end ------");
        }
        if (isCancelled()) {
            return;
        }
        setStatus(4, true);
    }
}
