/*
 * Defers a single call to yandex.updateTaskDstPath with the given task info and path until the
 * Runnable is run by whoever receives it.
 */
package com.teltario.service.cloudstorage.dumgr;

class TaskStartRunnable implements Runnable {
    final Yandex yandex;
    final Yandex.YandexTaskInfo taskInfo;
    final String path;

    TaskStartRunnable(Yandex yandex, Yandex.YandexTaskInfo taskInfo_param, String path) {
        this.yandex = yandex;
        this.taskInfo = taskInfo_param;
        this.path = path;
    }

    public void run() {
        this.yandex.updateTaskDstPath(this.taskInfo, this.path);
    }
}
