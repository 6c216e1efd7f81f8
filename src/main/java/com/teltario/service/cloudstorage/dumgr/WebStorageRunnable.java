/*
 * Removes a group row and then its tasks from the storage object, both looked up by the request's
 * operation id.
 */
package com.teltario.service.cloudstorage.dumgr;

class WebStorageRunnable implements Runnable {
    final AsusWebStorage storage;
    final TaskOperation request;

    WebStorageRunnable(AsusWebStorage dm, TaskOperation result) {
        this.storage = dm;
        this.request = result;
    }

    @Override
    public void run() {
        this.storage.removeGroupFromDbByUuid(this.request.getOperationId());
        this.storage.removeTasksByGroupId(this.request.getOperationId());
    }
}
