/*
 * Runnable for drive's dbExecutor that passes the task and its captured status to
 * drive.updateTaskStatus.
 */
package com.teltario.service.cloudstorage.dumgr;

class StatusUpdater implements Runnable {
	final DriveIOTask task;
	final int status;
	
	StatusUpdater(DriveIOTask task, int status) {
		this.task = task;
		this.status = status;
	}
	
	@Override
	public void run() {
		task.drive.updateTaskStatus(task, status);
	}
}
