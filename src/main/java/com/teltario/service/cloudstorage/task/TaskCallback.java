/*
 * Callback interface that UserTask calls when a task finishes or is cancelled.
 */
package com.teltario.service.cloudstorage.task;

public interface TaskCallback {
    void onTaskDone(boolean flag);
}
