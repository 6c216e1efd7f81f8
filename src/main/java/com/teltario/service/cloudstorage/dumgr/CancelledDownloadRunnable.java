/*
 * Deletes a cancelled download group's stored row and then its task rows by the group's file path,
 * run on dbExecutor off the main thread.
 */
package com.teltario.service.cloudstorage.dumgr;

class CancelledDownloadRunnable implements Runnable {
    final DownloadTask4 task;
    final DriveFileTask group;

    CancelledDownloadRunnable(DownloadTask4 task, DriveFileTask group) {
        this.task = task;
        this.group = group;
    }

    @Override
    public void run() {
        task.drive.removeGroupFromDbByUuid(group.getFilePath());
        task.drive.removeTasksByGroupId(group.getFilePath());
    }
}
