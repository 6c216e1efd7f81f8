/*
 * Completion handler for tasks with no connection: it always drops its task from the default
 * monitor and has TaskManager start the next head, so these tasks run one after another.
 */
package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.task.TaskCallback;
import com.teltario.service.cloudstorage.task.UserTask;

class RetryTaskCallback implements TaskCallback {
	final TaskManager manager;
	final UserTask task;

	RetryTaskCallback(TaskManager manager, UserTask task) {
		this.manager = manager;
		this.task = task;
	}

	@Override
	public void onTaskDone(boolean bSuccess) {
		manager.defaultMonitor.removeTask(task);
		manager.defaultMonitor.forceConnect = !bSuccess;
		manager.executeGeneralTask(manager.defaultMonitor);
	}

}
