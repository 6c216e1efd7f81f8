/*
 * Removes a group's database row and then its task rows, both looked up by the group's file path,
 * when run.
 */
package com.teltario.service.cloudstorage.dumgr;

class DriveRefreshRunnable implements Runnable {
    final GoogleDrive drive;
    final DriveFileTask group;

    DriveRefreshRunnable(GoogleDrive drive, DriveFileTask group) {
        this.drive = drive;
        this.group = group;
    }

    @Override
    public void run() {
        drive.removeGroupFromDbByUuid(group.getFilePath());
        drive.removeTasksByGroupId(group.getFilePath());
    }
}
