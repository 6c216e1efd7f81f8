/*
 * Takes a Yandex instance and a group directly and, when run, deletes the group's stored entry and
 * then its tasks, keyed by getFilePath().
 */
package com.teltario.service.cloudstorage.dumgr;

class DropGroupRunnable implements Runnable {
    final Yandex yandex;
    final YandexTaskGroup group;

    DropGroupRunnable(Yandex yandex, YandexTaskGroup group_param) {
        this.yandex = yandex;
        this.group = group_param;
    }

    public void run() {
        this.yandex.removeGroupFromDbByUUID(this.group.getFilePath());
        this.yandex.removeTasksByGroupId(this.group.getFilePath());
    }
}
