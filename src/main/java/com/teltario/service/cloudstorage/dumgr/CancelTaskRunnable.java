/*
 * Removes a group and then its tasks by the group's id, through the download task's HomeCloud.
 * DownloadTask5 posts it to cloud.mainExecutor when the message was cancelled during building.
 */
package com.teltario.service.cloudstorage.dumgr;

class CancelTaskRunnable implements Runnable {
    final CloudStorageOperation group;
    final DownloadTask5 downloadTask;

    CancelTaskRunnable(DownloadTask5 downloadTask, CloudStorageOperation group) {
        this.downloadTask = downloadTask;
        this.group = group;
    }

    @Override
    public void run() {
        this.downloadTask.cloud.removeGroupFromDbByUUID(this.group.getId());
        this.downloadTask.cloud.removeTaskByGroupId(this.group.getId());
    }
}
