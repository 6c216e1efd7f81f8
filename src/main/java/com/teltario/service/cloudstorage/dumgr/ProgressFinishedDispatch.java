/*
 * Runnable from CloudBase.dispatchProgressFinished; when run, it passes the final progress value
 * to onProgressFinished of every listener then registered on the owner.
 */
package com.teltario.service.cloudstorage.dumgr;

class ProgressFinishedDispatch implements Runnable {
    final CloudBase owner;
    final TaskInfo info;
    final double progress;

    ProgressFinishedDispatch(CloudBase owner, TaskInfo info, double progress) {
        this.owner = owner;
        this.info = info;
        this.progress = progress;
    }

    public void run() {
        for (CloudBaseListener listener : owner.listeners) {
            listener.onProgressFinished(owner, info, progress);
        }
    }
}
