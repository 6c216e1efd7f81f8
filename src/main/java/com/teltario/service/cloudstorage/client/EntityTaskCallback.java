/*
 * Completion handler for tasks started by TaskManager.executeEntityTask: it always removes its
 * task from the monitor, holds back further starts after a failure until a reconnect, and then
 * re-runs the monitor's queues.
 */
package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.task.MessengerTask;
import com.teltario.service.cloudstorage.task.TaskCallback;

class EntityTaskCallback implements TaskCallback {
    TaskManager manager;
    ConnectionMonitor monitor;
    MessengerTask task;

    EntityTaskCallback(TaskManager manager, ConnectionMonitor monitor, MessengerTask task) {
        this.manager = manager;
        this.monitor = monitor;
        this.task = task;
    }
    @Override
    public void onTaskDone(boolean bSuccess) {
        monitor.removeTask(task);
        monitor.forceConnect = !bSuccess;
        manager.executeTunnelTasks(monitor);
    }

}
