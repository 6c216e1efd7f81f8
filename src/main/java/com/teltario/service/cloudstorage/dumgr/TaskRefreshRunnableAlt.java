/*
 * Removes a task group by its UUID, first through removeGroupFromDbByUUID and then through
 * removeTaskByGroupId with the same UUID.
 */
package com.teltario.service.cloudstorage.dumgr;

class TaskRefreshRunnableAlt implements Runnable {

    final HomeCloud cloud;
    final CloudStorageOperation task;

    TaskRefreshRunnableAlt(HomeCloud cloud, CloudStorageOperation task) {
        this.cloud = cloud;
        this.task = task;
    }
    @Override
    public void run() {
        cloud.removeGroupFromDbByUUID(task.getUuid());
        cloud.removeTaskByGroupId(task.getUuid());
    }
}
