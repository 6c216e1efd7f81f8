/*
 * Handles one upload progress count. When the task is still running, it records the count, and
 * once enough new bytes have arrived it reports progress and stores a speed in taskInfo.duration.
 */
package com.teltario.service.cloudstorage.dumgr;

class UploadProgressRunnable implements Runnable {
    final long bytes;
    final UploadListener listener;

    UploadProgressRunnable(UploadListener listener, long bytes) {
        this.listener = listener;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        if (!this.listener.task.isCancelled() && !this.listener.task.isPaused()) {
            // The count is recorded on every call, but a report is sent only when a threshold
            // below is passed.
            this.listener.transferred = this.bytes;
            this.listener.now = System.currentTimeMillis();
            this.listener.task.taskInfo.transferred = this.bytes;
            // Report only after more than 1% of the file or 512 KB has been sent since the last report
            if (((double) (this.listener.transferred - this.listener.previousTransferred)) > ((double) this.listener.task.taskInfo.totalSize) * 0.01d || this.listener.transferred - this.listener.previousTransferred > 524288) {
                this.listener.interval = this.listener.now - this.listener.lastTimestamp;
                if (this.listener.interval != 0) {
                    // Integer bytes per millisecond. For example, 1048576 bytes over 500 ms gives
                    // 2097.
                    this.listener.speed = (this.listener.transferred - this.listener.previousTransferred) / this.listener.interval;
                }
                this.listener.task.taskInfo.duration = this.listener.speed;
                this.listener.cloud.dispatchRangeProgress(this.listener.task.taskInfo, this.listener.task.taskInfo.totalSize, this.listener.transferred);
                this.listener.previousTransferred = this.listener.transferred;
                this.listener.lastTimestamp = this.listener.now;
            }
        }
    }
}
