/*
 * Queued on yandex.executor by DownloadTask8 when the request's message id is on the cancel list
 * after the group was stored; it deletes that group and its tasks, keyed by getFilePath().
 */
package com.teltario.service.cloudstorage.dumgr;

class DownloadCancelRunnable3 implements Runnable {
    final YandexTaskGroup group;
    final DownloadTask8 downloadTask;

    DownloadCancelRunnable3(DownloadTask8 downloadtask, YandexTaskGroup group_param) {
        downloadTask = downloadtask;
        group = group_param;
    }

    public void run() {
        downloadTask.yandex.removeGroupFromDbByUUID(group.getFilePath());
        downloadTask.yandex.removeTasksByGroupId(group.getFilePath());
    }
}
