/*
 * Handle that HomeCloudManager returns for a queued task. cancel(true) removes the task from its
 * scheduler; cancel(false) changes nothing.
 */
package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.task.UserTask;

public class HcTaskHandle {

	final HomeCloudManager manager;
	TaskManager scheduler;
	UserTask task;

	HcTaskHandle(HomeCloudManager manager, TaskManager scheduler, UserTask task) {
		this.manager = manager;
		this.scheduler = scheduler;
		this.task = task;
	}

	public void cancel(boolean clean) {
		if (clean) {
			this.scheduler.removeTask(this.task);
		}
	}
}
