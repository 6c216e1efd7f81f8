/*
 * Runnable from CloudBase.dispatchProgress that delivers one captured progress value to onProgress
 * of each listener on the owner when it runs.
 */
package com.teltario.service.cloudstorage.dumgr;

class ProgressDispatch implements Runnable {
    final CloudBase owner;
    final TaskInfo info;
    final double progress;

    ProgressDispatch(CloudBase owner, TaskInfo info, double progress) {
        this.owner = owner;
        this.info = info;
        this.progress = progress;
    }

    public void run() {
        for (CloudBaseListener listener : owner.listeners) {
            listener.onProgress(owner, info, progress);
        }
    }
}
