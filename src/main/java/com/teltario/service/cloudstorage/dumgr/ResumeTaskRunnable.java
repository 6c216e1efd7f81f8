package com.teltario.service.cloudstorage.dumgr;

/**
 * Restarts the current SkyDrive task if it is neither cancelled, paused nor running.
 */
class ResumeTaskRunnable implements Runnable {
    final SkyDrive drive;

    ResumeTaskRunnable(final SkyDrive drive) {
        this.drive = drive;
    }

    @Override
    public void run() {
        if (this.drive.currentTask == null || this.drive.currentTask.isCancelled() || this.drive.currentTask.isPaused() || this.drive.currentTask.isRunning()) {
            return;
        }
        // Runs only for an idle current task, whose status is set to 0 before it is executed
        // again.
        this.drive.currentTask.taskInfo.setStatus(0);
        this.drive.executeTask(this.drive.currentTask, false);
    }
}
