/*
 * Resumes the storage's current task after the network comes back. It waits ten seconds and checks
 * the task's state both before and after the wait, so a task that was cancelled, paused or started
 * in the meantime is left alone.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

/**
 * Waits a while after the network comes back, then resumes the current
 * task if it is neither cancelled, paused nor running.
 */
class NetworkConnectionChecker implements Runnable {
    final AsusWebStorage storage;

    NetworkConnectionChecker(final AsusWebStorage storage) {
        this.storage = storage;
    }

    @Override
    public void run() {
        if (storage.currentTask == null
                || storage.currentTask.isCancelled()
                || storage.currentTask.isPaused()
                || storage.currentTask.isRunning()) {
            return;
        }
        Log.d("AsusWebStorage.java", "run onNetworkConnection");
        boolean threadSleepOk = false;
        try {
            // Blocks the calling thread for ten seconds; an interruption skips the resume.
            Thread.sleep(10000L);
            threadSleepOk = true;
        }
        catch (InterruptedException e) {
            Log.e("AsusWebStorage.java", "onNetworkConnection error:" + e.toString());
        }
        catch (Exception e) {
            Log.e("AsusWebStorage.java", "onNetworkConnection Exception error:" + e.toString());
        }
        // The state is read again because it may have changed during the sleep.
        if (storage.currentTask != null && !storage.currentTask.isCancelled()
                && !storage.currentTask.isPaused() && !storage.currentTask.isRunning() && threadSleepOk) {
            storage.executeTask(storage.currentTask, false);
        }
        else {
            Log.e("AsusWebStorage.java", "onNetworkConnection sleep fail");
        }
    }
}
