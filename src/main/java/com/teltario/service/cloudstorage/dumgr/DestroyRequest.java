package com.teltario.service.cloudstorage.dumgr;

/**
 * Posted when the network comes back: reruns the current task only if it exists and is not
 * cancelled, paused or running.
 */
class DestroyRequest implements Runnable {
    final Yandex yandex;

    DestroyRequest(Yandex yandex) {
        this.yandex = yandex;
    }

    @Override
    public void run() {
        YandexIOTask task = yandex.currentTask;
        if (task != null && !task.isCancelled() && !task.isPaused() && !task.isRunning()) {
            task.taskInfo.setStatus(0);
            yandex.executeTask(task, false);
        }
    }
}
