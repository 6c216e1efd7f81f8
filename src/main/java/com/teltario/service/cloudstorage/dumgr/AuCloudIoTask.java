/*
 * Tracks one cloud file transfer: its state, held in taskInfo, and the AsyncTask operations
 * running for it. Callers cancel, pause or resume the transfer through this object. setStatus
 * stores each state change, queues a StatusChangeRunnable on cloud.taskExecutor and, if asked,
 * dispatches a notification through cloud. cancel and pause stop the operation fields for the
 * transfer's direction and null them before changing the state. Once the state is 2, setStatus
 * ignores every later change, so cancellation is final.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

class AuCloudIoTask {
    final AuCloud cloud;
    /**
     * Background operations started for this task. A download uses main, download, extra and
     * other, while cancel and pause stop only uploadOperation for an upload. DownloadTask2 and
     * Md5VerifyTask null their own field when they finish.
     */
    AsyncTask<Void, Long, Boolean> mainOperation;
    AsyncTask<Void, Long, Boolean> downloadOperation;
    AsyncTask<Void, Long, Boolean> uploadOperation;
    AsyncTask<Void, Long, Boolean> extraOperation;
    AsyncTask<Void, Long, Boolean> otherOperation;
    AuCloud.AuCloudTaskInfo taskInfo;
    Context context;

    AuCloudIoTask(AuCloud cloud, Context context, AuCloud.AuCloudTaskInfo taskInfo) {
        this.cloud = cloud;
        this.context = context;
        this.taskInfo = taskInfo;
    }

    public CloudFileTask getTask() {
        return (CloudFileTask) taskInfo.getTaskGroup();
    }

    /**
     * A new state is stored, forwarded to cloud.updateTaskStatus and dispatched only when
     * sendNotify is set. Repeating the current state does nothing, except that state 3 with
     * sendNotify dispatches again. Example: in state 1, setStatus(3, false) stores 3 and queues
     * the runnable silently, and a later setStatus(3, true) only dispatches.
     */
    void setStatus(int status, boolean sendNotify) {
        if(AuCloud.DEBUG_LOG) {
            Log.d( "AuCloud.java", "----- [AuCloudIOTask] setStatus start ------");
            Log.d( "AuCloud.java", "  fileName    = " + taskInfo.getFileName());
            Log.d( "AuCloud.java", "  last status = " + taskInfo.getState());
            Log.d( "AuCloud.java", "  new  status = " + status);
            Log.d( "AuCloud.java", "----- [AuCloudIOTask] setStatus end ------");
        }

        // A cancelled task ignores every call, including a second setStatus(2), so the cancel
        // notification fires once.
        if (!isCancelled()){
            if (taskInfo.getState() != status) {
                taskInfo.setState(status);
                // taskInfo is updated before the runnable is queued, so the executor's work sees
                // the new state.
                cloud.taskExecutor.execute(new StatusChangeRunnable(this, status));

                if (sendNotify)
                    cloud.dispatchStatus(taskInfo, status);
            }else {
                if (taskInfo.getState() == 3 &&
                        sendNotify) {
                    cloud.dispatchStatus(taskInfo, status);
                }
            }
        }
    }
    /**
     * Cancel and pause exist only as taskInfo's state (2 and 3), so every holder of the same
     * taskInfo sees them; the download and verify tasks check these before using their results.
     */
    boolean isCancelled() {
        return taskInfo.getState() == 2;
    }

    boolean isPaused() {
        return taskInfo.getState() == 3;
    }

    boolean isRunning() { return taskInfo.isActive(); }

    boolean isDownloadTask() { return taskInfo.isDownload(); }

    boolean isUploadTask() { return taskInfo.isUpload(); }

    void cancel() {

        if (AuCloud.DEBUG_LOG) {
            Log.d( "AuCloud.java", "----- [AuCloudIOTask] cancel start ------");
            Log.d( "AuCloud.java", "  fileName = " + taskInfo.getFileName());
            Log.d( "AuCloud.java", "  status = " + taskInfo.getState());
            Log.d( "AuCloud.java", "  isRunning() = " + isRunning());
            Log.d( "AuCloud.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + downloadOperation);
            Log.d( "AuCloud.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + uploadOperation);
            Log.d( "AuCloud.java", "----- [AuCloudIOTask] cancel end ------");
        }

        // A task that is not running still moves to state 2 and notifies. cancel(true) may
        // interrupt each AsyncTask's thread, and Android then calls onCancelled instead of
        // onPostExecute.
        if (isRunning()) {
            if (isDownloadTask()) {
                //clear all tasks
                if (mainOperation != null) {
                    mainOperation.cancel(true);
                    mainOperation = null;
                }
                if (downloadOperation != null) {
                    downloadOperation.cancel(true);
                    downloadOperation = null;
                }
                if (extraOperation != null) {
                    extraOperation.cancel(true);
                    extraOperation = null;
                }
                if (otherOperation != null) {
                    otherOperation.cancel(true);
                    otherOperation = null;
                }
            }else {
                if (isUploadTask() && uploadOperation != null) {
                    uploadOperation.cancel(true);
                    uploadOperation = null;
                }
            }
        }

        setStatus(2, true);
    }

    void pause() {

        if (AuCloud.DEBUG_LOG) {
            Log.d( "AuCloud.java", "----- [AuCloudIOTask] pause start ------");
            Log.d( "AuCloud.java", "  fileName = " + taskInfo.getFileName());
            Log.d( "AuCloud.java", "  status = " + taskInfo.getState());
            Log.d( "AuCloud.java", "  progress = " + taskInfo.getTransferred());
            Log.d( "AuCloud.java", "  isRunning() = " + isRunning());
            Log.d( "AuCloud.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + downloadOperation);
            Log.d( "AuCloud.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + uploadOperation);
            Log.d( "AuCloud.java", "----- [AuCloudIOTask] pause end ------");
        }

        // Unlike cancel, pause also acts in state 0. When neither condition holds it changes
        // nothing, not even the state.
        if (isRunning() || taskInfo.getState() == 0) {
            if (isDownloadTask()) {
                //clear all tasks
                if (mainOperation != null) {
                    mainOperation.cancel(true);
                    mainOperation = null;
                }
                if (downloadOperation != null) {
                    downloadOperation.cancel(true);
                    downloadOperation = null;
                }
                if (extraOperation != null) {
                    extraOperation.cancel(true);
                    extraOperation = null;
                }
                if (otherOperation != null) {
                    otherOperation.cancel(true);
                    otherOperation = null;
                }
            }else {
                if (isUploadTask() && uploadOperation != null) {
                    uploadOperation.cancel(true);
                    uploadOperation = null;
                }
            }

            setStatus(3, true);
        }
    }

    void resume() {

        if (AuCloud.DEBUG_LOG) {
            Log.d( "AuCloud.java", "----- [AuCloudIOTask] resume start ------");
            Log.d( "AuCloud.java", "  fileName = " + taskInfo.getFileName());
            Log.d( "AuCloud.java", "  status = " + taskInfo.getState());
            Log.d( "AuCloud.java", "  isRunning() = " + isRunning());
            Log.d( "AuCloud.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + downloadOperation);
            Log.d( "AuCloud.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + uploadOperation);
            Log.d( "AuCloud.java", "----- [AuCloudIOTask] resume end ------");
        }

        // No operation is started here; a task that is not cancelled only moves to state 4 with a
        // notification.
        if (!isCancelled())
            setStatus(4, true);
    }
}
