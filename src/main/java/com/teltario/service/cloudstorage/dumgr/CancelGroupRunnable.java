/*
 * Calls removeGroupFromDbByUUID and then removeTasksByGroupId with the same key, the group's
 * getFilePath() value, so the group and its tasks are dropped together.
 */
package com.teltario.service.cloudstorage.dumgr;

class CancelGroupRunnable implements Runnable {
    final Yandex yandex;
    final YandexTaskGroup group;

    CancelGroupRunnable(Yandex yandex, YandexTaskGroup group_param) {
        this.yandex = yandex;
        this.group = group_param;
    }

    public void run() {
        this.yandex.removeGroupFromDbByUUID(this.group.getFilePath());
        this.yandex.removeTasksByGroupId(this.group.getFilePath());
    }
}
