/*
 * Deletes an upload group's database record and its tasks, both keyed by the group's getFilePath;
 * UploadTask3 runs it on dbExecutor.
 */
package com.teltario.service.cloudstorage.dumgr;

class UploadGroupRunnable implements Runnable {
    final UploadTask3 uploadTask;
    final DriveFileTask group;

    UploadGroupRunnable(UploadTask3 uploadTask, DriveFileTask group) {
        this.uploadTask = uploadTask;
        this.group = group;
    }

    @Override
    public void run() {
        uploadTask.drive.removeGroupFromDbByUuid(group.getFilePath());
        uploadTask.drive.removeTasksByGroupId(group.getFilePath());
    }
}
