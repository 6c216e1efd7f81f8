package com.teltario.service.cloudstorage.dumgr;

/**
 * Removes a download group whose login account is gone from the database
 * and from the task list.
 */
class AccountRemovedCleanup implements Runnable {
    final SkyDriveDownloadTask task;
    final SkyDriveTask group;

    AccountRemovedCleanup(final SkyDriveDownloadTask task, final SkyDriveTask group) {
        this.task = task;
        this.group = group;
    }

    @Override
    public void run() {
        // getFilePath() serves as both the database uuid and the task group id; the database entry
        // is removed first.
        this.task.drive.removeGroupFromDbByUuid(this.group.getFilePath());
        this.task.drive.removeTaskByGroupId(this.group.getFilePath());
    }
}
