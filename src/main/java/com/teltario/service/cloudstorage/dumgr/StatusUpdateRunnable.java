/*
 * Carries one state change from SkyDriveIOTask.setStatus to the drive's updateTaskStatus when the
 * group executor runs it.
 */
package com.teltario.service.cloudstorage.dumgr;

class StatusUpdateRunnable implements Runnable {
    final SkyDriveIOTask task;
    final int status;

    StatusUpdateRunnable(final SkyDriveIOTask task, final int status) {
        this.task = task;
        this.status = status;
    }

    @Override
    public void run() {
        this.task.drive.updateTaskStatus(this.task, status);
    }
}
