/*
 * Carries one task item and its new destination so that the drive's updateTaskDstPath can run
 * later on an executor.
 */
package com.teltario.service.cloudstorage.dumgr;

class UpdateItemPathRunnable implements Runnable {
    final SkyDrive.SkyDriveTaskInfo info;
    final String newPath;
    final NewUploadTask task;

	UpdateItemPathRunnable(NewUploadTask newUploadTask,
            SkyDrive.SkyDriveTaskInfo skyDriveTaskInfo, String result) {
		super();
		task = newUploadTask;
		info = skyDriveTaskInfo;
		newPath = result;
	}

	@Override
    public void run() {
        task.drive.updateTaskDstPath(info, newPath);
    }
}
