/*
 * Starts the drive's current task with status reset to 0, unless there is none or it is cancelled,
 * paused or isRunning4 reports true.
 */
package com.teltario.service.cloudstorage.dumgr;

class StartTaskRunnable implements Runnable{
    final GoogleDrive drive;

    StartTaskRunnable(GoogleDrive drive) {
        this.drive = drive;
    }

    @Override
    public void run() {
        if (drive.currentTask == null || drive.currentTask.isCancelled() ||
                drive.currentTask.isPaused() || drive.currentTask.isRunning4()) return;
        drive.currentTask.taskInfo.setStatus(0);
        drive.executeTask(drive.currentTask, false);
    }
}
