/*
 * Queued on yandex.executor by DownloadTask8 when the group's account has been removed; it deletes
 * the just-stored group and its tasks, keyed by the group's getFilePath() value.
 */
package com.teltario.service.cloudstorage.dumgr;

class DownloadRemovalRunnable implements Runnable {
    final YandexTaskGroup group;
    final DownloadTask8 downloadTask;

    DownloadRemovalRunnable(DownloadTask8 downloadtask, YandexTaskGroup group_param) {
        downloadTask = downloadtask;
        group = group_param;
    }

    public void run() {
        downloadTask.yandex.removeGroupFromDbByUUID(group.getFilePath());
        downloadTask.yandex.removeTasksByGroupId(group.getFilePath());
    }
}
