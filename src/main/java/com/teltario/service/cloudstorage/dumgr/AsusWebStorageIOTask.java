/*
 * Wraps one transfer's task info together with handles to the background operations working on it,
 * and drives its state. cancel, pause and resume stop those operations as needed and then go
 * through setStatus. setStatus writes the new state into the shared task info, queues a
 * StatusRunnable2 on the storage's single-thread executor, and optionally persists the state
 * through updateTaskStatus. A download may use up to four operations (prepare, download, write,
 * verify), while an upload uses one. Once the state is 2, setStatus and resume do nothing, so
 * cancelling is final for this object.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

class AsusWebStorageIOTask {
    /**
     * Handles to running AsyncTasks; cancel and pause null each one after cancelling it, so a null
     * slot means there is nothing to stop.
     */
    AsyncTask<Void, Long, Boolean> prepareOperation;
    AsyncTask<Void, Long, Boolean> downloadOperation;
    AsyncTask<Void, Long, Boolean> writeOperation;
    AsyncTask<Void, Long, Boolean> verifyOperation;
    AsyncTask<Void, Long, Boolean> uploadOperation;
    Context context;
    /**
     * Shared with the move and operation tasks, which read and update it directly.
     */
    AsusWebStorage.AsusWebStorageTaskInfo taskInfo;
    final AsusWebStorage storage;

    AsusWebStorageIOTask(AsusWebStorage storage, Context context, AsusWebStorage.AsusWebStorageTaskInfo taskInfo) {
        this.storage = storage;
        this.context = context;
        this.taskInfo = taskInfo;
    }

    public TaskOperation getTaskOperation() {
        // The cast throws ClassCastException if the group stored on the task info is not a
        // TaskOperation.
        return ((TaskOperation) this.taskInfo.getTaskGroup());
    }

    void setStatus(int status, boolean doUpdate) {
        if (AsusWebStorage.debug) {
            Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] setStatus start ------");
            Log.d("AsusWebStorage.java","  fileName    = " + this.taskInfo.getFileName());
            Log.d("AsusWebStorage.java","  last status = " + this.taskInfo.getState());
            Log.d("AsusWebStorage.java","  new  status = " + status);
            Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] setStatus end ------");
        }

        // A cancelled task (state 2) keeps that state: later calls, including a second cancel,
        // change nothing and send no notification.
        if (isCancelled()) {
            return;
        }
        // Notification and persistence happen only on a real change; for example, setStatus(4,
        // true) on a task already in state 4 does nothing.
        if (this.taskInfo.getState() != status) {
            this.taskInfo.setState(status);
            // The notification runs on the storage's executor rather than the caller's thread, so
            // listeners receive changes one at a time in the order they were set.
            this.storage.singleThreadExecutor.execute(new StatusRunnable2(this, status));

            if (doUpdate) {
                this.storage.updateTaskStatus(this.taskInfo, status);
            }
        } else if ((this.taskInfo.getState() == 3) && (doUpdate)) {
            this.storage.updateTaskStatus(this.taskInfo, status);
        }
    }

    public String getOperationId() {
        return getTaskOperation().getOperationId();
    }

    boolean isCancelled() {
        return this.taskInfo.getState() == 2;
    }

    boolean isPaused() {
        return this.taskInfo.getState() == 3;
    }

    boolean isRunning() {
        return this.taskInfo.isActive();
    }

    boolean isDownloadTask() {
        return this.taskInfo.isDownload();
    }

    boolean isUploadTask() {
        return this.taskInfo.isUpload();
    }

    void cancel() {
        if (AsusWebStorage.debug) {
            Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] cancel start ------");
            Log.d("AsusWebStorage.java","  fileName = " + this.taskInfo.getFileName());
            Log.d("AsusWebStorage.java","  status = " + this.taskInfo.getState());
            Log.d("AsusWebStorage.java","  isRunning() = " + isRunning());
            Log.d("AsusWebStorage.java","  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + this.downloadOperation);
            Log.d("AsusWebStorage.java","  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + this.uploadOperation);
            Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] cancel end ------");
        }

        // cancel(true) asks each AsyncTask to stop and may interrupt its thread; a task that is
        // not running skips this step but is still marked cancelled below.
        if (isRunning()) {
            if (isDownloadTask()) {
                if (this.prepareOperation != null) {
                    this.prepareOperation.cancel(true);
                    this.prepareOperation = null;
                }
                if (this.downloadOperation != null) {
                    this.downloadOperation.cancel(true);
                    this.downloadOperation = null;
                }
                if (this.writeOperation != null) {
                    this.writeOperation.cancel(true);
                    this.writeOperation = null;
                }
                if (this.verifyOperation != null) {
                    this.verifyOperation.cancel(true);
                    this.verifyOperation = null;
                }
            } else if (isUploadTask()) {
                if (this.uploadOperation != null) {
                    this.uploadOperation.cancel(true);
                    this.uploadOperation = null;
                }
            }
        }
        // Set last, so the operations have already been told to stop when listeners hear of the
        // cancellation.
        setStatus(2, true);
    }

    void pause() {
        if (AsusWebStorage.debug) {
            Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] pause start ------");
            Log.d("AsusWebStorage.java","  fileName = " + this.taskInfo.getFileName());
            Log.d("AsusWebStorage.java","  status = " + this.taskInfo.getState());
            Log.d("AsusWebStorage.java","  isRunning() = " + isRunning());
            Log.d("AsusWebStorage.java","  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + this.downloadOperation);
            Log.d("AsusWebStorage.java","  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + this.uploadOperation);
            Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] pause end ------");
        }

        // Pausing also applies in state 0 even though the task is not running; in any other idle
        // state the method returns without changing the status.
        if ((isRunning()) || (this.taskInfo.getState() == 0)) {
            if (isDownloadTask()) {
                if (this.prepareOperation != null) {
                    this.prepareOperation.cancel(true);
                    this.prepareOperation = null;
                }
                if (this.downloadOperation != null) {
                    this.downloadOperation.cancel(true);
                    this.downloadOperation = null;
                }
                if (this.writeOperation != null) {
                    this.writeOperation.cancel(true);
                    this.writeOperation = null;
                }
                if (this.verifyOperation != null) {
                    this.verifyOperation.cancel(true);
                    this.verifyOperation = null;
                }
            } else if (isUploadTask()) {
                if (this.uploadOperation != null) {
                    this.uploadOperation.cancel(true);
                    this.uploadOperation = null;
                }
            }
            setStatus(3, true);
        }
    }

    /** Before a retry: the task starts over with no operation and nothing sent. */
    void reset() {
        uploadOperation = null;
        downloadOperation = null;
        taskInfo.setTransferred(0);
    }

    void resume() {
        if (AsusWebStorage.debug) {
            Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] resume start ------");
            Log.d("AsusWebStorage.java","  fileName = " + this.taskInfo.getFileName());
            Log.d("AsusWebStorage.java","  status = " + this.taskInfo.getState());
            Log.d("AsusWebStorage.java","  fileCHeckSum = " + this.taskInfo.getServerUrl());
            Log.d("AsusWebStorage.java","  translationId = " + this.taskInfo.getAccountName());

            Log.d("AsusWebStorage.java","  isRunning() = " + isRunning());
            Log.d("AsusWebStorage.java","  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + this.downloadOperation);
            Log.d("AsusWebStorage.java","  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + this.uploadOperation);
            Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] resume end ------");
        }

        // A cancelled task cannot be resumed.
        if (isCancelled()) {
            return;
        }

        // resume starts no operation itself; it only records state 4 through setStatus.
        setStatus(4, true);
    }
}
