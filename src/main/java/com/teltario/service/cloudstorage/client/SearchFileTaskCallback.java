/*
 * Completion handler for tasks that TaskManager starts from a monitor's searchFileTasks list,
 * which addTask fills with EntityTask instances.
 */
package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.task.MessengerTask;
import com.teltario.service.cloudstorage.task.TaskCallback;

class SearchFileTaskCallback implements TaskCallback {
	final TaskManager manager;
	final ConnectionMonitor monitor;
	final MessengerTask task;

	SearchFileTaskCallback(TaskManager manager, MessengerTask task, ConnectionMonitor monitor) {
		this.manager = manager;
		this.task = task;
		this.monitor = monitor;
	}

	@Override
	public void onTaskDone(boolean bSuccess) {
		if (!bSuccess && task.isLocal) {
			task.isLocal = false;
		} else {
			monitor.removeTask(task);
		}
		// A failure here holds back all four lists of the monitor until onConnectResult reports a
		// successful connect.
		monitor.forceConnect = !bSuccess;
		manager.executeTunnelTasks(monitor);
	}

}
