package com.teltario.service.cloudstorage.dumgr;

/**
 * Removes an upload group whose login account is gone from the database
 * and from the task list.
 */
class UploadCleanup implements Runnable {
    final SkyDriveUploadTask task;
    final SkyDriveTask group;

    UploadCleanup(final SkyDriveUploadTask task, final SkyDriveTask group) {
        this.task = task;
        this.group = group;
    }

    @Override
    public void run() {
        // getFilePath() is used as both the database uuid and the group id.
        this.task.drive.removeGroupFromDbByUuid(this.group.getFilePath());
        this.task.drive.removeTaskByGroupId(this.group.getFilePath());
    }
}
