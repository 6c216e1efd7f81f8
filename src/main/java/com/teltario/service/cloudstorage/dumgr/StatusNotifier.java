/*
 * Runnable that forwards a task's info and a new status code to HomeCloud.dispatchStatus;
 * TransferTask.setStatus posts it to mainExecutor.
 */
package com.teltario.service.cloudstorage.dumgr;

class StatusNotifier implements Runnable {
	final TransferTask task;
	final int status;

	StatusNotifier(TransferTask task, int status) {
		this.task = task;
		this.status = status;
	}

	@Override
	public void run() {
		task.cloud.dispatchStatus(task.taskInfo, status);
	}
}
