/*
 * Finishes a successful upload on the main thread: clears the handle and, unless the task is
 * cancelled or paused, sets status 5 with a dispatch before calling restartTask.
 */
package com.teltario.service.cloudstorage.dumgr;

class UploadSuccessRunnable implements Runnable {
    final com.teltario.service.cloudstorage.dumgr.UploadCallback owner;

    UploadSuccessRunnable(final UploadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.task.uploadOperation = null;
        if (this.owner.task.isCancelled() || this.owner.task.isPaused()) {
            return;
        }
        this.owner.task.setStatus(5, true);
        this.owner.drive.restartTask(this.owner.task);
    }
}
