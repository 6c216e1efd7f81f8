/*
 * Carries one status value of an AsusWebStorageIOTask to its storage's onTaskStatusChanged when an
 * executor runs it.
 */
package com.teltario.service.cloudstorage.dumgr;

class StatusRunnable2 implements Runnable {
    final int status;
    final AsusWebStorageIOTask owner;

    StatusRunnable2(AsusWebStorageIOTask task, int status) {
        this.owner = task;
        this.status = status;
    }

    public void run() {
        this.owner.storage.onTaskStatusChanged(this.owner, this.status);
    }
}
