/*
 * Deletes a SkyDrive group: first its stored row, then its tasks, both keyed by the group's
 * filePath, which TaskGroup also returns as its uuid.
 */
package com.teltario.service.cloudstorage.dumgr;

class TaskRefreshRunnable2 implements Runnable {
    final SkyDrive drive;
    final SkyDriveTask task;

    TaskRefreshRunnable2(final SkyDrive drive, final SkyDriveTask task) {
        this.drive = drive;
        this.task = task;
    }

    @Override
    public void run() {
        drive.removeGroupFromDbByUuid(task.getFilePath());
        drive.removeTaskByGroupId(task.getFilePath());
    }
}
