package com.teltario.service.cloudstorage.dumgr;

/**
 * Refreshes one group's state, then notifies it, in that order so the notification follows the
 * update.
 */
class TaskGroupRunnable implements Runnable {
    final TaskInfoGroup group;
    final SkyDrive drive;

	TaskGroupRunnable(SkyDrive skyDrive, TaskInfoGroup group) {
		drive = skyDrive;
		this.group = group;
	}

	@Override
    public void run() {
        drive.updateGroupState(group.getGroupId());
        drive.notifyGroupState(group.getGroupId());
    }
}
