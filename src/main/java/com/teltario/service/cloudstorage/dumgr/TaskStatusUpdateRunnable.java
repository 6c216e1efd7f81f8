/*
 * Writes the task's file checksum and translation id into the homecloud_task_table row whose
 * task_id matches, and does nothing when the HomeCloud has no database helper.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.util.Log;

class TaskStatusUpdateRunnable implements Runnable {

    private static final String TAG = "HomeCloud.java";

    final HomeCloud cloud;
    final TransferTask task;

    TaskStatusUpdateRunnable(HomeCloud cloud, TransferTask task) {
        this.cloud = cloud;
        this.task = task;
    }

    @Override
    public void run() {
        if (cloud.dbHelper == null) {
            return;
        }
        String sql = "(task_id = ?)";
        String[] selectionArgs = { task.taskInfo.getTaskId() };
        ContentValues values = new ContentValues();
        values.put("file_check_sum", task.taskInfo.fileCheckSum);
        values.put("translation_id", task.taskInfo.translationId);
        // A result of zero rows means no row matched the task id. It is only logged, and the
        // update is not retried.
        long affected = cloud.dbHelper.update2("homecloud_task_table", values, sql, selectionArgs);
        if (affected == 0) {
            Log.e(TAG, "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " fileCheckSum = " + task.taskInfo.fileCheckSum + " translationId:" + task.taskInfo.translationId);
        }
    }
}
