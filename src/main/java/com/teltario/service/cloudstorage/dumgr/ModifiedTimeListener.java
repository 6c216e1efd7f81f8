/*
 * Callback for a TransferTask's modified-time request. On success it stores the time as the task's
 * srcPath and then posts ModifiedTimeCompletedRunnable, which uses that value in its cache lookup.
 * Errors are posted as ModifiedTimeFailedRunnable with their code and message.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.client.HcModifiedTimeCallback;

import java.util.Date;

class ModifiedTimeListener implements HcModifiedTimeCallback {
    final HomeCloud cloud;
    final TransferTask task;

    ModifiedTimeListener(HomeCloud cloud, TransferTask task) {
        this.cloud = cloud;
        this.task = task;
    }

    @Override
    public void onModifiedTime(String modifiedTime) {
        Log.d("HomeCloud.java", "task.getModifiedTimeOperation onCompleted modifiedTime=" + modifiedTime + " time:" + new Date(System.currentTimeMillis()));
        // Written on the callback thread before the runnable is posted, so the runnable reads the
        // new value.
        this.task.taskInfo.setSrcPath(modifiedTime);
        this.cloud.runOnMainThread(new ModifiedTimeCompletedRunnable(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        this.cloud.runOnMainThread(new ModifiedTimeFailedRunnable(this, errorCode, errorMessage));
    }
}
