/*
 * Deletes a group's stored row, then its task rows, both keyed by its file path; DownloadTask4
 * queues it on dbExecutor when the account is gone.
 */
package com.teltario.service.cloudstorage.dumgr;

class AccountRemovedRunnable2 implements Runnable {
    final DownloadTask4 task;
    final DriveFileTask group;

    AccountRemovedRunnable2(DownloadTask4 task, DriveFileTask group) {
        this.task = task;
        this.group = group;
    }

    @Override
    public void run() {
        task.drive.removeGroupFromDbByUuid(group.getFilePath());
        task.drive.removeTasksByGroupId(group.getFilePath());
    }
}
