/*
 * Restores the Yandex transfer groups stored in the database and decides which task, if any, to
 * start. doInBackground reads the groups off the UI thread, and onPostExecute passes them to
 * onGroupsLoaded. onGroupsLoaded merges them into the Yandex object's regular and onlyWifiGroups
 * lists, then starts a task, re-marks one as paused, or leaves things alone. A null or empty
 * result changes nothing.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

class YandexInitTask extends AsyncTask {
    final Yandex yandex;
    final Context context;

    YandexInitTask(final Yandex yandex, final Context context) {
        this.yandex = yandex;
        this.context = context;
    }

    protected ArrayList<YandexTaskGroup> loadGroups(Void... params) {
        return this.yandex.readGroupsFromDB(this.context);
    }

    /**
     * The two flags record whether each list was empty before the merge, so they must be read
     * before addGroups changes the sizes.
     */
    protected void onGroupsLoaded(final ArrayList<YandexTaskGroup> result) {
        boolean bShouldRun = true;
        boolean bShouldRun_onlyWifi = true;
        if (result != null && result.size() > 0) {
            Log.d("Yandex.java", "initDb before mTaskInfoGroupsList.size():" + this.yandex.taskInfoGroups.size() + ", mOnlyWifiGroupsList.size():" + this.yandex.onlyWifiGroups.size());
            // A new task is started only if no group was queued before loading.
            if (this.yandex.taskInfoGroups.size() != 0) {
                bShouldRun = false;
            }
            if (this.yandex.onlyWifiGroups.size() != 0) {
                bShouldRun_onlyWifi = false;
            }
            this.yandex.addGroups(result);
            this.yandex.onRefresh(this.context);
            Log.d("Yandex.java", "initDb after mTaskInfoGroupsList.size():" + this.yandex.taskInfoGroups.size() + " bShouldRun:" + bShouldRun);
            Log.d("Yandex.java", "initDb after mOnlyWifiGroupsList.size():" + this.yandex.onlyWifiGroups.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
            // With the regular list empty before loading, the first group's current entry becomes
            // the current task. It runs unless its state is paused 3, in which case status 3 is
            // set again with a dispatch.
            if (bShouldRun && this.yandex.taskInfoGroups.size() > 0) {
                final TaskGroup group = (TaskGroup) this.yandex.taskInfoGroups.get(0);
                this.yandex.currentTask = new YandexIOTask(this.yandex, this.context, (Yandex.YandexTaskInfo) group.getCurrentTask());
                Log.d("Yandex.java", "fileName:" + this.yandex.currentTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + this.yandex.currentTask.taskInfo.state + " mCurTask.isPause():" + this.yandex.currentTask.isPaused());
                if (!this.yandex.currentTask.isPaused()) {
                    this.yandex.executeTask(this.yandex.currentTask, false);
                } else {
                    Log.d("Yandex.java", "initDb 1111111");
                    this.yandex.currentTask.setStatus(3, true);
                }
            } else if (bShouldRun && bShouldRun_onlyWifi && this.yandex.onlyWifiGroups.size() > 0) {
                // The onlyWifiGroups list is used only when both lists were empty before loading
                // and the regular list is still empty afterwards.
                final TaskGroup group = (TaskGroup) this.yandex.onlyWifiGroups.get(0);
                this.yandex.currentTask = new YandexIOTask(this.yandex, this.context, (Yandex.YandexTaskInfo) group.getCurrentTask());
                Log.d("Yandex.java", "fileName:" + this.yandex.currentTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + this.yandex.currentTask.taskInfo.state + " mCurTask.isPause():" + this.yandex.currentTask.isPaused());
                if (!this.yandex.currentTask.isPaused()) {
                    this.yandex.executeTask(this.yandex.currentTask, false);
                } else {
                    Log.d("Yandex.java", "initDb 1111111");
                    this.yandex.currentTask.setStatus(3, true);
                }
            } else if (this.yandex.currentTask != null && this.yandex.currentTask.taskInfo.isFinished()) {
                // If a group was already queued, an existing current task is run again when its
                // info is finished, or re-marked paused when its state is 3; otherwise nothing is
                // started.
                Log.d("Yandex.java", "initDb 22222");
                this.yandex.executeTask(this.yandex.currentTask, false);
            } else if (this.yandex.currentTask != null && this.yandex.currentTask.taskInfo.state == 3) {
                Log.d("Yandex.java", "initDb 33333");
                this.yandex.currentTask.setStatus(3, true);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadGroups(new Void[0]);
    }

    @Override
    protected void onPostExecute(Object obj) {
        onGroupsLoaded((ArrayList<YandexTaskGroup>) obj);
    }
}
