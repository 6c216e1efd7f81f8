/*
 * Declares a total task count and a count query for one UserTask.
 */
package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.task.UserTask;

public interface TaskCounter {
    public int getTaskCount();
    public int getTaskCountFor(UserTask task);
}
