/*
 * Deletes a group's database record and then its task records, both keyed by the group's
 * getFilePath() value and reached through the owning DownloadTask's cloud.
 */
package com.teltario.service.cloudstorage.dumgr;

class DownloadCancelRunnable2 implements Runnable {
    final DownloadTask downloadTask;
    final CloudFileTask group;

    DownloadCancelRunnable2(DownloadTask downloadTask, CloudFileTask group) {
        this.downloadTask = downloadTask;
        this.group = group;
    }

    @Override
    public void run() {
        downloadTask.cloud.removeGroupFromDbByUuid(group.getFilePath());
        downloadTask.cloud.removeTasksByGroupId(group.getFilePath());
    }
}
