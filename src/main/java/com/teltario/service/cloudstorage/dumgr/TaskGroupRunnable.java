package com.teltario.service.cloudstorage.dumgr;

/**
 * Removes one group, first its row from the database and then its task rows, both by the group
 * UUID.
 */
class TaskGroupRunnable implements Runnable {
    final SkyDriveTask group;
    final SkyDrive drive;

	TaskGroupRunnable(SkyDrive skyDrive, SkyDriveTask group) {
		drive = skyDrive;
		this.group = group;
	}

	@Override
    public void run() {
        drive.removeGroupFromDbByUuid(group.getUuid());
        drive.removeTaskByGroupId(group.getUuid());
    }
}
