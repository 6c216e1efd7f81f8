/*
 * Passes one task and one state to cloud.updateTaskStatus when AuCloudIoTask.setStatus queues it
 * on cloud.taskExecutor.
 */
package com.teltario.service.cloudstorage.dumgr;

class StatusChangeRunnable implements Runnable {
    final AuCloudIoTask task;
    final int status;

    StatusChangeRunnable(AuCloudIoTask task, int status) {
        this.task = task;
        this.status = status;
    }

    @Override
    public void run() {
        task.cloud.updateTaskStatus(task, status);
    }
}
