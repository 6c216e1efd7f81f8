/*
 * Handles a failed modified-time lookup. A cancelled or paused task just has its counter reset to
 * 0. Otherwise it retries by restarting cloud.currentTask, but only while the network is up, the
 * code maps to 999 and taskInfo.status is below 3. When any of these fails, it records the
 * failure.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

class ModifiedTimeFailedRunnable implements Runnable {
    final int errorCode;
    final String errorMessage;
    final ModifiedTimeListener listener;

    ModifiedTimeFailedRunnable(ModifiedTimeListener listener, int errorCode, String errorMessage) {
        this.listener = listener;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        Log.e("HomeCloud.java", "task.getModifiedTimeOperation onFailed errorCode=" + this.errorCode);
        this.listener.task.operation = null;
        if (this.listener.task.isCancelled() || this.listener.task.isPaused()) {
            this.listener.task.taskInfo.setStatus(0);
            return;
        }
        if (HomeCloud.debugLog) {
            Log.d("HomeCloud.java", "getModifiedTimeOperation errorCode:" + this.errorCode);
        }
        // taskInfo.status works as the retry count here. Starting from 0, retries happen at 0, 1
        // and 2, so the fourth failure in a row falls through to the failure path.
        if (this.listener.cloud.isNetworkConnected(this.listener.task.context) && this.listener.cloud.convertErrorCode(this.errorCode) == 999 && this.listener.task.taskInfo.status < 3) {
            if (HomeCloud.debugLog) {
                Log.d("HomeCloud.java", "getModifiedTimeOperation tryCounter:" + this.listener.task.taskInfo.status);
            }
            this.listener.task.taskInfo.setStatus(this.listener.task.taskInfo.status + 1);
            // With no current task, the counter just raised is overwritten by setStatus(0) below,
            // and the failure is recorded instead of retried.
            if (this.listener.cloud.currentTask != null) {
                if (HomeCloud.debugLog) {
                    Log.d("HomeCloud.java", "getModifiedTimeOperation try again!");
                }
                // The retry restarts cloud.currentTask, which need not be the same object as
                // listener.task.
                this.listener.cloud.currentTask.resume();
                this.listener.cloud.executeTask(this.listener.cloud.currentTask, true);
                return;
            }
        }
        // After the retries run out, the counter goes back to 0, the code is kept through setRetryCount and the message
        // through setTag, and status 6 marks the failure. Fatal codes also drop the group and
        // start a new one.
        this.listener.task.taskInfo.setStatus(0);
        this.listener.task.taskInfo.setRetryCount(this.errorCode);
        this.listener.task.taskInfo.setTag(this.errorMessage);
        this.listener.task.setStatus(6, true);
        if (this.listener.cloud.isFatalErrorCode(this.errorCode)) {
            this.listener.cloud.removeGroupAndStartNewOne(this.listener.task.getCloudTask());
        }
    }
}
