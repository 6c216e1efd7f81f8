/*
 * Restarts the HomeCloud current task, but only when one exists and it is not cancelled, not
 * paused and not already running, so a live transfer is never started a second time.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

class NetworkResumeRunnable implements Runnable {

    private static final String TAG = "HomeCloud.java";

    final HomeCloud cloud;

    NetworkResumeRunnable(HomeCloud cloud) {
        this.cloud = cloud;
    }

    @Override
    public void run() {
        if (cloud.currentTask != null && !cloud.currentTask.isCancelled() && !cloud.currentTask.isPaused() && !cloud.currentTask.isRunning()) {
            Log.d(TAG, "in onNetworkConnection,resume task.");
            cloud.executeTask(cloud.currentTask, false);
        }
    }
}
