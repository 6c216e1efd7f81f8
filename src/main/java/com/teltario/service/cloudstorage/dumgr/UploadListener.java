/*
 * Receives upload callbacks for one TransferTask and forwards them to the main thread. Progress
 * counts go to UploadProgressRunnable, which uses the counters kept here to throttle reports and
 * compute speed. onSuccess reports full progress and stores the returned subHash as the remote
 * path before posting UploadCompletedRunnable. onError posts UploadFailedRunnable with the
 * server's translation id and checksum.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.client.HcUploadCallback;

import java.util.Date;

class UploadListener implements HcUploadCallback {
    final HomeCloud cloud;
    long interval;
    /**
     * Time of the last progress report. It starts at startTime, so the first speed interval is
     * measured from the start of the upload.
     */
    long lastTimestamp;
    long now;
    /**
     * Byte count at the last progress report. New progress is compared against it to decide
     * whether to report again.
     */
    long previousTransferred;
    final long startTime;
    final TransferTask task;
    long transferred;
    /**
     * Last computed speed in bytes per millisecond. It is kept when an interval of 0 prevents a
     * new value.
     */
    long speed;

    UploadListener(HomeCloud cloud, long startTime, TransferTask task) {
        this.cloud = cloud;
        this.startTime = startTime;
        this.task = task;
        this.transferred = 0;
        this.previousTransferred = 0;
        this.now = 0;
        this.interval = 0;
        this.speed = 0;
        this.lastTimestamp = startTime;
    }

    @Override
    public void onProgress(long bytes) {
        this.cloud.runOnMainThread(new UploadProgressRunnable(this, bytes));
    }

    @Override
    public void onSuccess(String subHash) {
        if (HomeCloud.debugLog) {
            Log.d("HomeCloud.java", "task.uploadOperation onUploadCompleted time:" + new Date(System.currentTimeMillis()));
            Log.d("HomeCloud.java", "----- [executeUploadTask] onUploadCompleted start ------");
            Log.d("HomeCloud.java", "  fileName = " + this.task.taskInfo.getFileName());
            Log.d("HomeCloud.java", "  status = " + this.task.taskInfo.getState());
            Log.d("HomeCloud.java", "----- [executeUploadTask] onUploadCompleted end ------");
        }
        // Full progress is reported directly on the callback thread, before completion is posted,
        // so listeners see 100% even if the task is later paused.
        this.cloud.dispatchRangeProgress(this.task.taskInfo, this.task.taskInfo.totalSize, this.task.taskInfo.totalSize);
        this.task.taskInfo.setRemotePath(subHash);
        this.cloud.runOnMainThread(new UploadCompletedRunnable(this));
    }

    @Override
    public void onError(int errCode, String errMessage, String translationId, String fileCheckSum) {
        Log.e("HomeCloud.java", "task.uploadOperation onUploadFailed,translationId=" + translationId + " fileCheckSum:" + fileCheckSum + " time:" + new Date(System.currentTimeMillis()));
        this.cloud.runOnMainThread(new UploadFailedRunnable(this, translationId, fileCheckSum, errCode, errMessage));
    }

    @Override
    public void onResult(String hash, String translationId) {
        // Runs on the callback thread and writes taskInfo directly, without posting.
        this.task.taskInfo.setTranslationId(translationId);
        this.task.taskInfo.setFileCheckSum(hash);
        // Keeps the hash and translation id from the server on the task, for a later resume; the
        // running upload goes on with them (running the task again here started it once more on
        // every transaction, without end).
    }
}
