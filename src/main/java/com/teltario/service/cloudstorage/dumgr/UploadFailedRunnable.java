/*
 * Handles a failed upload in three cases. Cancelled: the counter is reset and the translation id
 * and checksum are cleared from the task. Paused: the counter is reset and both values are kept on
 * the task and on cloud.currentTask. Otherwise it retries like the modified-time path. When no
 * retry happens, it stores the code, message, translation id and checksum and sets status 6.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

class UploadFailedRunnable implements Runnable {
    final int errCode;
    final String errMessage;
    final String fileCheckSum;
    final UploadListener listener;
    final String translationId;

    UploadFailedRunnable(UploadListener listener, String translationId, String fileCheckSum, int errCode, String errMessage) {
        this.listener = listener;
        this.translationId = translationId;
        this.fileCheckSum = fileCheckSum;
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    @Override
    public void run() {
        this.listener.task.uploadOperation = null;
        if (this.listener.task.isCancelled()) {
            this.listener.task.taskInfo.setStatus(0);
            this.listener.task.taskInfo.setTranslationId(null);
            this.listener.task.taskInfo.setFileCheckSum(null);
        } else if (this.listener.task.isPaused()) {
            this.listener.task.taskInfo.setStatus(0);
            this.listener.task.taskInfo.setTranslationId(this.translationId);
            this.listener.task.taskInfo.setFileCheckSum(this.fileCheckSum);
            if (this.listener.cloud.currentTask != null) {
                if (HomeCloud.debugLog) {
                    Log.d("HomeCloud.java", "mCurTask set translationId");
                }
                // cloud.currentTask may be a different object from listener.task, so both get the
                // values to stay in step.
                this.listener.cloud.currentTask.taskInfo.setTranslationId(this.translationId);
                this.listener.cloud.currentTask.taskInfo.setFileCheckSum(this.fileCheckSum);
            }
        } else {
            if (HomeCloud.debugLog) {
                Log.d("HomeCloud.java", "onUploadFailed errCode:" + this.errCode);
            }
            // taskInfo.status serves as the retry count. From 0, the failures seen at 0, 1 and 2
            // each trigger a retry, and the fourth straight failure is recorded. No retry happens
            // offline or for codes that do not map to 999.
            if (this.listener.cloud.isNetworkConnected(this.listener.task.context) && this.listener.cloud.convertErrorCode(this.errCode) == 999 && this.listener.task.taskInfo.status < 3) {
                if (HomeCloud.debugLog) {
                    Log.d("HomeCloud.java", "onUploadFailed tryCounter:" + this.listener.task.taskInfo.status);
                }
                this.listener.task.taskInfo.setStatus(this.listener.task.taskInfo.status + 1);
                // Without a current task there is nothing to restart, and the raised counter is
                // reset to 0 just below.
                if (this.listener.cloud.currentTask != null) {
                    if (HomeCloud.debugLog) {
                        Log.d("HomeCloud.java", "onUploadFailed try again!");
                    }
                    this.listener.cloud.currentTask.resume();
                    this.listener.cloud.executeTask(this.listener.cloud.currentTask, true);
                    return;
                }
            }
            this.listener.task.taskInfo.setStatus(0);
            this.listener.task.taskInfo.setRetryCount(this.errCode);
            this.listener.task.taskInfo.setTag(this.errMessage);
            this.listener.task.taskInfo.setTranslationId(this.translationId);
            this.listener.task.taskInfo.setFileCheckSum(this.fileCheckSum);
            this.listener.task.setStatus(6, true);
            // A fatal code replaces the group only when the server gave no translation id. With an
            // id, the group and its failed task are kept.
            if (this.translationId == null && this.listener.cloud.isFatalErrorCode(this.errCode)) {
                this.listener.cloud.removeGroupAndStartNewOne(this.listener.task.getCloudTask());
            }
        }
    }
}
