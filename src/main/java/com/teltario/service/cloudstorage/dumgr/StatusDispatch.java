/*
 * Runnable from CloudBase.dispatchStatus that forwards an integer status for one task to onStatus
 * of every listener on the owner when it runs.
 */
package com.teltario.service.cloudstorage.dumgr;

class StatusDispatch implements Runnable {
    final CloudBase owner;
    final TaskInfo info;
    final int status;

    StatusDispatch(CloudBase owner, TaskInfo info, int status) {
        this.owner = owner;
        this.info = info;
        this.status = status;
    }

    public void run() {
        for (CloudBaseListener listener : owner.listeners) {
            listener.onStatus(owner, info, status);
        }
    }
}
