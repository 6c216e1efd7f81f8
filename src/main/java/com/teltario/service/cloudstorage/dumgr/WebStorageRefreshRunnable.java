/*
 * Deletes a web storage task's group row and then its task rows, both keyed by the task's file
 * path.
 */
package com.teltario.service.cloudstorage.dumgr;

class WebStorageRefreshRunnable implements Runnable {
    final AsusWebStorage storage;
    final TaskOperation task;

    WebStorageRefreshRunnable(AsusWebStorage storage, TaskOperation task) {
        this.storage = storage;
        this.task = task;
    }

    @Override
    public void run() {
        storage.removeGroupFromDbByUuid(task.getFilePath());
        storage.removeTasksByGroupId(task.getFilePath());
    }
}
