/*
 * Carries one task and a new destination path, and applies updateTaskDstPath on whichever thread
 * runs it.
 */
package com.teltario.service.cloudstorage.dumgr;

class RetryTaskRunnable implements Runnable {
    final GoogleDrive drive;
    final GoogleDrive.GoogleDriveTaskInfo taskInfo;
    final String path;

    RetryTaskRunnable(GoogleDrive drive, GoogleDrive.GoogleDriveTaskInfo taskInfo, String path) {
        this.drive = drive;
        this.taskInfo = taskInfo;
        this.path = path;
    }

    @Override
    public void run() {
        drive.updateTaskDstPath(taskInfo, path);
    }
}
