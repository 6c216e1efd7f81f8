package com.teltario.service.cloudstorage.dumgr;

/**
 * Removes a cancelled download group from the database and from the task list.
 */
class CancelledDownloadCleanup implements Runnable {
    final SkyDriveDownloadTask task;
    final SkyDriveTask group;

    CancelledDownloadCleanup(final SkyDriveDownloadTask task, final SkyDriveTask group) {
        this.task = task;
        this.group = group;
    }

    @Override
    public void run() {
        // getFilePath() is used as both the database uuid and the group id for the in-memory
        // tasks.
        this.task.drive.removeGroupFromDbByUuid(this.group.getFilePath());
        this.task.drive.removeTaskByGroupId(this.group.getFilePath());
    }
}
