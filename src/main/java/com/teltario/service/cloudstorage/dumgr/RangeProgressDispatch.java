/*
 * Runnable from CloudBase.dispatchRangeProgress that passes a progress value and its maximum
 * unchanged to onRangeProgress of each listener on the owner when it runs; no ratio is computed
 * here.
 */
package com.teltario.service.cloudstorage.dumgr;

class RangeProgressDispatch implements Runnable {
    final CloudBase owner;
    final TaskInfo info;
    final double progress;
    final double max;

    RangeProgressDispatch(CloudBase owner, TaskInfo info, double progress, double max) {
        this.owner = owner;
        this.info = info;
        this.progress = progress;
        this.max = max;
    }

    @Override
    public void run() {
        for (CloudBaseListener listener : owner.listeners) {
            listener.onRangeProgress(owner, info, progress, max);
        }
    }
}
