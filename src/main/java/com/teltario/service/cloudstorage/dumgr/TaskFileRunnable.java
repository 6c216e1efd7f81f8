/*
 * Wraps a call to the cloud's updateTaskDstPath, with one task record and its new file path, as a
 * Runnable that can be handed to an executor.
 */
package com.teltario.service.cloudstorage.dumgr;

class TaskFileRunnable implements Runnable {
    final AuCloud cloud;
    final AuCloud.AuCloudTaskInfo taskInfo;
    final String filePath;

    TaskFileRunnable(AuCloud cloud, AuCloud.AuCloudTaskInfo task, String filePath) {
        this.cloud = cloud;
        this.taskInfo = task;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        cloud.updateTaskDstPath(this.taskInfo, this.filePath);
    }
}
