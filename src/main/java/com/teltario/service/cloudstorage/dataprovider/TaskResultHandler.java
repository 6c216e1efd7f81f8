/*
 * Frees a run slot in the manager when its task finishes, then removes the task and starts pending
 * tasks. The increment comes first so that runPendingTasks, also called inside removeTask, can use
 * the freed slot.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.util.Log;

class TaskResultHandler implements ResultCallback {
    final DataProviderManager parent;
    final DataProviderTask task;

    TaskResultHandler(DataProviderManager parent, DataProviderTask task) {
        this.parent = parent;
        this.task = task;
    }

    @Override
    public void onTaskFinished(int resultCode) {
        parent.threadCounter++;
        Log.d("Kim", "sThreadCounter after ++: " + parent.threadCounter);

        parent.removeTask(task);
        Log.d("Kim", "task length after remove: " + parent.tasks.size());

        parent.runPendingTasks();
    }
}
