/*
 * Deletes a download group's database record and then its task records, both keyed by the group's
 * getFilePath() value. finishDownload hands it to cloud.taskExecutor after a cancel or a removed
 * account.
 */
package com.teltario.service.cloudstorage.dumgr;

class DownloadCancelRunnable implements Runnable {
    final DownloadTask downloadTask;
    final CloudFileTask group;

    DownloadCancelRunnable(DownloadTask downloadTask, CloudFileTask group) {
        this.downloadTask = downloadTask;
        this.group = group;
    }

    @Override
    public void run() {
        downloadTask.cloud.removeGroupFromDbByUuid(group.getFilePath());
        downloadTask.cloud.removeTasksByGroupId(group.getFilePath());
    }
}
