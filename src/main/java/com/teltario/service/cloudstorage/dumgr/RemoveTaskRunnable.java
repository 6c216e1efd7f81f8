/*
 * Removes a group and then its tasks by the group's id, through the HomeCloud held by an
 * UploadTask5, in the same order as the download-side removal runnables.
 */
package com.teltario.service.cloudstorage.dumgr;

class RemoveTaskRunnable implements Runnable {
    final CloudStorageOperation group;
    final UploadTask5 uploadTask;

    RemoveTaskRunnable(UploadTask5 uploadTask, CloudStorageOperation group) {
        this.uploadTask = uploadTask;
        this.group = group;
    }

    @Override
    public void run() {
        this.uploadTask.cloud.removeGroupFromDbByUUID(this.group.getId());
        this.uploadTask.cloud.removeTaskByGroupId(this.group.getId());
    }
}
