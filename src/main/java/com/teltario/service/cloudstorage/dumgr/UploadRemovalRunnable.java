/*
 * Queued on yandex.executor by UploadTask7 when the upload group's account has been removed; it
 * deletes the stored group and its tasks, keyed by getFilePath().
 */
package com.teltario.service.cloudstorage.dumgr;

class UploadRemovalRunnable implements Runnable {
    final YandexTaskGroup group;
    final UploadTask7 uploadTask;

    UploadRemovalRunnable(UploadTask7 uploadtask, YandexTaskGroup group_param) {
        uploadTask = uploadtask;
        group = group_param;
    }

    public void run() {
        uploadTask.yandex.removeGroupFromDbByUUID(group.getFilePath());
        uploadTask.yandex.removeTasksByGroupId(group.getFilePath());
    }
}
