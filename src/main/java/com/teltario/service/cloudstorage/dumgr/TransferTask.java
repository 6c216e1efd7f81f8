/*
 * Holds one transfer's task info and the handles of its running work, and moves its state through
 * integer codes stored in that info: 2 means cancelled, 3 paused, 4 is set by resume and 6 by the
 * download failure path. setStatus ignores every call once the task is cancelled. On a real change
 * it posts a StatusNotifier to HomeCloud's main executor and, for download info, resets the
 * duration and calls updateTaskStatus. cancel and pause stop whichever handles are set and null
 * them before changing state.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.client.HcTaskHandle;

class TransferTask {
    HomeCloud.HomeCloudTaskInfo taskInfo;
    Context context = null;
    /**
     * These are the handles that cancel and pause stop; DownloadFailureHandler and DownloadStarter
     * clear downloadOperation when a download ends.
     */
    AsyncTask<Void, Long, Boolean> uploadTask;
    AsyncTask<Void, Long, Boolean> downloadTask;
    HcTaskHandle uploadOperation, downloadOperation;
    HcTaskHandle operation;
	final HomeCloud cloud;

    TransferTask(final HomeCloud client, final Context context, final HomeCloud.HomeCloudTaskInfo taskInfo) {
        this.cloud = client;
        this.context = context;
        this.taskInfo = taskInfo;
    }

    public CloudStorageOperation getCloudTask() {
        // The cast expects the stored group to be a CloudStorageOperation; any other type throws
        // ClassCastException.
        Object group = taskInfo.getTaskGroup();
        return (CloudStorageOperation)group;
    }

    void setStatus(int status, boolean isDownloadInfo) {

        if (HomeCloud.DEBUG) {
            Log.d("HomeCloud.java", "----- [HomeCloudIOTask] setStatus start ------");
            Log.d("HomeCloud.java", "  fileName    = " + taskInfo.getFileName());
            Log.d("HomeCloud.java", "  last status = " + taskInfo.getState());
            Log.d("HomeCloud.java", "  new  status = " + status);
            Log.d("HomeCloud.java", "----- [HomeCloudIOTask] setStatus end ------");
        }

        // Once the state is 2, later setStatus calls have no effect.
        if (isCancelled()) {
            return;
        }

        // Listeners are notified only on a real change, and a repeated status does nothing, except
        // that a repeated 3 still reaches updateTaskStatus for download info.
        if (taskInfo.getState() != status) {
            this.taskInfo.setState(status);
            cloud.mainExecutor.execute(new StatusNotifier(this, status));

            if (isDownloadInfo) {
                this.taskInfo.setDuration(0);
                cloud.updateTaskStatus(this, status);
            }
        } else if (this.taskInfo.getState() == 3) {
            if (isDownloadInfo) {
                this.taskInfo.setDuration(0);
                cloud.updateTaskStatus(this, status);
            }
        }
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

    boolean isDownloadTask() {
        return taskInfo.isDownload();
    }

    boolean isUploadTask() {
        return taskInfo.isUpload();
    }

    void cancel() {
        if (HomeCloud.DEBUG) {
            Log.d("HomeCloud.java", "----- [HomeCloudIOTask] cancel start ------");
            Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
            Log.d("HomeCloud.java", "  status = " + taskInfo.getState());
            Log.d("HomeCloud.java", "  isRunning() = " + isRunning());
            Log.d("HomeCloud.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + downloadOperation);
            Log.d("HomeCloud.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + uploadOperation);
            Log.d("HomeCloud.java", "----- [HomeCloudIOTask] cancel end ------");
        }

        // Handles are stopped only while the task is active, but cancel then asks for state 2
        // either way.
        if (isRunning()) {
            if (isDownloadTask()) {
                // Each set handle is cancelled with interruption allowed and then nulled, so a
                // second cancel or pause skips it.
                if (operation != null) {
                    operation.cancel(true);
                    operation = null;
                }
                if (downloadOperation != null) {
                    downloadOperation.cancel(true);
                    downloadOperation = null;
                }
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloadTask = null;
                }
                if (uploadTask != null) {
                	uploadTask.cancel(true);
                	uploadTask = null;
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
    
    void pause() // pause running or pending
    {
        if (HomeCloud.DEBUG) {
            Log.d("HomeCloud.java", "----- [HomeCloudIOTask] pause start ------");
            Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
            Log.d("HomeCloud.java", "  status = " + taskInfo.getState());
            Log.d("HomeCloud.java", "  isRunning() = " + isRunning());
            Log.d("HomeCloud.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + downloadOperation);
            Log.d("HomeCloud.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + uploadOperation);
            Log.d("HomeCloud.java", "----- [HomeCloudIOTask] pause end ------");
        }		
       
        // Unlike cancel, pause also acts on a task in state 0, and it sets state 3 only inside
        // this branch, so a task in any other inactive state is left unchanged.
        if (isRunning()||taskInfo.getState()==0) {
            if (isDownloadTask()) {
                if (operation != null) {
                    operation.cancel(true);
                    operation = null;
                }
                if (downloadOperation != null) {
                	downloadOperation.cancel(true);
                	downloadOperation = null;
                }
                if (downloadTask != null) {
                	downloadTask.cancel(true);
                	downloadTask = null;
                }
                if (uploadTask != null) {
                	uploadTask.cancel(true);
                	uploadTask = null;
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

    void resume() {
        if (HomeCloud.DEBUG) {
            Log.d("HomeCloud.java", "----- [HomeCloudIOTask] resume start ------");
            Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
            Log.d("HomeCloud.java", "  status = " + taskInfo.getState());
            Log.d("HomeCloud.java", "  translationId = " + taskInfo.getTranslationId());
            Log.d("HomeCloud.java", "  fileCheckSum = " + taskInfo.getFileCheckSum());
            Log.d("HomeCloud.java", "  isRunning() = " + isRunning());
            Log.d("HomeCloud.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + downloadOperation);
            Log.d("HomeCloud.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + uploadOperation);
            Log.d("HomeCloud.java", "----- [HomeCloudIOTask] resume end ------");
        }		
        // resume only sets state 4 and notifies; restarting the transfer is up to the caller, as
        // DownloadFailureHandler does with executeTask.
        if (!isCancelled()) {
            setStatus(4, true);            
        }
    }    
}
