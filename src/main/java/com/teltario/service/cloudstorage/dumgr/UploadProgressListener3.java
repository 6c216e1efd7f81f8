package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

/**
 * Progress callback for UploadFileTask; hasCancelled() reports true while the task is cancelled or paused.
 */
class UploadProgressListener3 implements com.yandex.disk.client.ProgressListener {
    final UploadFileTask uploadTask;

    UploadProgressListener3(final UploadFileTask uploadTask) {
        super();
        this.uploadTask = uploadTask;
    }

    @Override
    public void updateProgress(final long transferredBytes, final long totalBytes) {
        this.uploadTask.task.taskInfo.transferred = transferredBytes;
        // report only after at least 1% of the total or 512 KiB since the last report
        if (transferredBytes - this.uploadTask.lastProgress > totalBytes * 0.01 || transferredBytes - this.uploadTask.lastProgress > 524288L) {
            this.uploadTask.yandex.dispatchRangeProgress(this.uploadTask.task.taskInfo, totalBytes, transferredBytes);
            this.uploadTask.lastProgress = transferredBytes;
        }
    }

    public boolean hasCancelled() {
        boolean bCancel = false;

        if (this.uploadTask.task.isCancelled() || this.uploadTask.task.isPaused()) {
            Log.d("Yandex.java", "executeUploadTask hasCancelled");
            bCancel = true;
        }

        return bCancel;
    }
}
