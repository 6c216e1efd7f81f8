/*
 * Turns one upload progress event into bytes sent, stores that on the task and dispatches it only
 * in coarse steps.
 */
package com.teltario.service.cloudstorage.dumgr;

class UploadProgressRunnable2 implements Runnable {
    final UploadCallback owner;
    final int total;
    final int done;

    UploadProgressRunnable2(final UploadCallback owner, final int total, final int done) {
        this.owner = owner;
        this.total = total;
        this.done = done;
    }

    @Override
    public void run() {
        if (this.owner.task.isCancelled() || this.owner.task.isPaused()) {
            return;
        }
        this.owner.currentProgress = total - done;
        this.owner.task.taskInfo.transferred = this.owner.currentProgress;
        // Report only after more than 1% or 512 KB since the last report.
        if (this.owner.currentProgress - this.owner.lastReported > total * 0.01 || this.owner.currentProgress - this.owner.lastReported > 512L * 1024L) {
            // Either limit triggers, so the smaller one wins. For a 200 MB file, 1% is about 2 MB,
            // so 512 KB is reached first. For a 10 MB file, 1% is 104,857 bytes, so that limit
            // triggers first.
            this.owner.drive.dispatchRangeProgress(this.owner.task.taskInfo, total, this.owner.currentProgress);
            this.owner.lastReported = this.owner.currentProgress;
        }
    }
}
