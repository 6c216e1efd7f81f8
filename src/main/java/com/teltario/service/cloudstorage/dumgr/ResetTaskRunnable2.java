/*
 * Deletes the database record of one group and afterwards its task records, each found by the
 * task's getFilePath() value through the given cloud.
 */
package com.teltario.service.cloudstorage.dumgr;

class ResetTaskRunnable2 implements Runnable {
    final AuCloud cloud;
    final CloudFileTask task;

    ResetTaskRunnable2(AuCloud cloud, CloudFileTask task) {
        this.cloud = cloud;
        this.task = task;
    }

    @Override
    public void run() {
        this.cloud.removeGroupFromDbByUuid(this.task.getFilePath());
        this.cloud.removeTasksByGroupId(this.task.getFilePath());
    }
}
