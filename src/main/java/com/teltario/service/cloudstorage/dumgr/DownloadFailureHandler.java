/*
 * Runs on the main thread after a failed download and chooses between a retry and a final error. A
 * retry happens only while the network is connected, the converted error code is 999, the taskInfo
 * status counter is below 3 and HomeCloud has a current task. Otherwise it stores the error code
 * and message on the task info, sets task state 6 and, for fatal codes, deletes the cache path and
 * removes the task's group.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import java.io.File;

class DownloadFailureHandler implements Runnable {
    final DownloadCallback callback;
    final int errCode;
    final String errMessage;

    DownloadFailureHandler(DownloadCallback cb, int errCode, String errMessage) {
        this.callback = cb;
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    @Override
    public void run() {
        // Clearing the handle first means a later cancel or pause will not try to cancel this
        // finished operation.
        callback.task.downloadOperation = null;

        // For a cancelled or paused task only the retry counter is reset; no retry and no error
        // state follow.
        if (callback.task.isCancelled() || callback.task.isPaused()) {
            callback.task.taskInfo.setStatus(0);
            return;
        }
        if (HomeCloud.DEBUG) Log.d("HomeCloud.java", "onDownloadFailed errCode:"+errCode);

        if (callback.homeCloud.isNetworkConnected(callback.task.context)
                && callback.homeCloud.convertErrorCode(errCode) == 999
                && callback.task.taskInfo.status < 3) {
            if (HomeCloud.DEBUG) Log.d("HomeCloud.java", "onDownloadFailed tryCounter:"+callback.task.taskInfo.status);
            // Example: a first failure with status 0 makes it 1; after the third retry it is 3,
            // and the next failure falls through to the error path.
            callback.task.taskInfo.setStatus(callback.task.taskInfo.status + 1);
            if(callback.homeCloud.currentTask != null)
            {
                if (HomeCloud.DEBUG) Log.d("HomeCloud.java", "onDownloadFailed try again!");
                callback.homeCloud.currentTask.resume();
                callback.homeCloud.executeTask(callback.homeCloud.currentTask, true);
                return;
            }
        }

        callback.task.taskInfo.setStatus(0);
        // The error code is stored through setRetryCount and the message through setTag.
        callback.task.taskInfo.setRetryCount(errCode);
        callback.task.taskInfo.setTag(errMessage);

        callback.task.setStatus(6, true);
        // For fatal codes the cache path is deleted and the whole group removed; the delete result
        // is only logged.
        if(callback.homeCloud.isFatalErrorCode(errCode)){
            boolean isSuccess = (new File(callback.task.taskInfo.getCacheDir())).delete();
            if(HomeCloud.DEBUG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
            callback.homeCloud.removeGroup(callback.task.getCloudTask());     		
        }
    }
}
