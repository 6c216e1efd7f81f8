/*
 * Finishes a successful upload. It clears the operation and the retry counter. Unless the task was
 * cancelled or paused, it sets status 5 and refreshes the remote directory for tasks that show a
 * notification. The remote path used there is the subHash that UploadListener.onSuccess stored.
 * Finally it calls resumeTaskOrNext.
 */
package com.teltario.service.cloudstorage.dumgr;

class UploadCompletedRunnable implements Runnable {
    final UploadListener listener;

    UploadCompletedRunnable(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.task.uploadOperation = null;
        this.listener.task.taskInfo.setStatus(0);
        if (!this.listener.task.isCancelled() && !this.listener.task.isPaused()) {
            this.listener.task.setStatus(5, true);
            if (this.listener.task.taskInfo.isShowNotification()) {
                this.listener.cloud.updateDirectory(this.listener.task, this.listener.task.taskInfo.getRemotePath());
            }
            this.listener.cloud.resumeTaskOrNext(this.listener.task);
        }
    }
}
