/*
 * Completion handler for tasks that TaskManager.executeTask starts from a monitor's general list.
 */
package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.task.MessengerTask;
import com.teltario.service.cloudstorage.task.TaskCallback;

class GeneralTaskCallback implements TaskCallback {
    TaskManager manager;
    MessengerTask task;
    ConnectionMonitor monitor;

    GeneralTaskCallback(TaskManager manager, MessengerTask task,
                        ConnectionMonitor monitor) {
        this.manager = manager;
        this.task = task;
        this.monitor = monitor;
    }

    @Override
    public void onTaskDone(boolean bSuccess) {
        // A first failure of a task flagged isLocal keeps it at the head and clears the flag; a
        // success, or any failure without the flag, removes it.
        if (!bSuccess && task.isLocal) {
            task.isLocal = false;
        } else {
            monitor.removeTask(task);
        }
        monitor.forceConnect = !bSuccess;
        manager.executeTunnelTasks(monitor);
    }

}
