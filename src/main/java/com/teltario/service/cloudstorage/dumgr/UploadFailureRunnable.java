/*
 * Handles, on the main thread, an upload failure that carries no usable service error. Unless the
 * task was cancelled or paused in the meantime, it records code 206, keeps the exception message
 * as the tag when there is one, dispatches status 6 and removes the group itself.
 */
package com.teltario.service.cloudstorage.dumgr;

class UploadFailureRunnable implements Runnable {
    final com.teltario.service.cloudstorage.dumgr.UploadCallback owner;
    final com.microsoft.live.LiveOperationException exception;

    UploadFailureRunnable(final UploadCallback owner, final com.microsoft.live.LiveOperationException exception) {
        this.owner = owner;
        this.exception = exception;
    }

    @Override
    public void run() {
        this.owner.task.uploadOperation = null;
        if (this.owner.task.isCancelled() || this.owner.task.isPaused()) {
            return;
        }
        this.owner.task.taskInfo.setRetryCount(206);
        if (exception != null) {
            this.owner.task.taskInfo.setTag(exception.getMessage());
        }
        this.owner.task.setStatus(6, true);
        this.owner.drive.removeGroup(this.owner.task.getTask());
    }
}
