/*
 * Carries one status change of a DropBoxIOTask to the owner's updateTaskStatus when run, as queued
 * by setStatus on dbExecutor.
 */
package com.teltario.service.cloudstorage.dumgr;

class StatusRunnable implements Runnable {
	final DropBoxIOTask task;
	final int status;

	StatusRunnable(DropBoxIOTask task, int status) {
		this.task = task;
		this.status = status;
	}

	@Override
	public void run() {
		task.owner.updateTaskStatus(this.task, this.status);
	}
}
