/*
 * Completion handler for thumbnail tasks started by TaskManager.executeThumbnailTask, following
 * the same rules as the general and search-file handlers.
 */
package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.task.MessengerTask;
import com.teltario.service.cloudstorage.task.TaskCallback;

class ThumbnailTaskCallback implements TaskCallback {
    TaskManager manager;
    MessengerTask task;
    ConnectionMonitor monitor;

    ThumbnailTaskCallback(TaskManager manager, MessengerTask task, ConnectionMonitor monitor) {
        this.manager = manager;
        this.task = task;
        this.monitor = monitor;
    }
    
    @Override
    public void onTaskDone(boolean bSuccess) {
        // After a first failure of an isLocal task, the task stays queued with the flag cleared,
        // so its next report, success or failure, removes it.
        if (!bSuccess && task.isLocal) {
            task.isLocal = false;
        } else {
            monitor.removeTask(task);
        }
        monitor.forceConnect = !bSuccess;
        manager.executeTunnelTasks(monitor);
    }
}
