/*
 * Loads saved task groups from the database off the main thread. Then, on the main thread, it
 * merges them into the cloud's two group lists and starts or restores a task. The empty-list flags
 * are taken before distributeGroups, so they show whether the cloud had any groups before this
 * load; taking them afterwards would see the new groups. A null or empty result leaves the cloud
 * untouched.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

class InitDbTask6 extends AsyncTask<Void, Void, ArrayList<CloudFileTask>> {
    final Context context;
    final AuCloud cloud;

    InitDbTask6(AuCloud cloud, Context c) {
        this.cloud = cloud;
        this.context = c;
    }

    protected ArrayList<CloudFileTask> loadTaskGroups(Void... params) {
        return cloud.readTaskGroupsFromDb(this.context);
    }

    protected void onTaskGroupsLoaded(ArrayList<CloudFileTask> groups) {
        if (groups != null) {
            if (groups.size() > 0) {
                Log.d("AuCloud.java", "initDb before mTaskInfoGroupsList.size():" + cloud.taskGroups.size() + ", mOnlyWifiGroupsList.size():" + cloud.wifiOnlyGroups.size());
                boolean bShouldRun = cloud.taskGroups.size() == 0;
                boolean bShouldRun_onlyWifi = cloud.wifiOnlyGroups.size() == 0;

                cloud.distributeGroups(groups);

                cloud.onRefresh(this.context);

                Log.d("AuCloud.java", "initDb after mTaskInfoGroupsList.size():" + cloud.taskGroups.size() + " bShouldRun:" + bShouldRun);
                Log.d("AuCloud.java", "initDb after mOnlyWifiGroupsList.size():" + cloud.wifiOnlyGroups.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                // The main list is preferred: if it was empty before and holds groups now, the
                // current task of its first group becomes the cloud's current task.
                if ((bShouldRun) && (cloud.taskGroups.size() > 0)) {
                    TaskGroup op = (TaskGroup) cloud.taskGroups.get(0);
                    cloud.currentTask = new AuCloudIoTask(cloud, this.context, (AuCloud.AuCloudTaskInfo) op.getCurrentTask());
                    Log.d("AuCloud.java", "fileName:" + cloud.currentTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + cloud.currentTask.taskInfo.state + " mCurTask.isPause():" + cloud.currentTask.isPaused());
                    // A paused task is not started; instead its state 3 is set again with
                    // persistence.
                    if (!cloud.currentTask.isPaused()) {
                        cloud.executeTask(cloud.currentTask, false);
                    } else {
                        Log.d("AuCloud.java", "initDb 1111111");
                        cloud.currentTask.setStatus(3, true);
                    }
                } else if ((bShouldRun) && (bShouldRun_onlyWifi) && (cloud.wifiOnlyGroups.size() > 0)) {
                    TaskGroup op = (TaskGroup) cloud.wifiOnlyGroups.get(0);
                    cloud.currentTask = new AuCloudIoTask(cloud, this.context, (AuCloud.AuCloudTaskInfo) op.getCurrentTask());
                    Log.d("AuCloud.java", "fileName:" + cloud.currentTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + cloud.currentTask.taskInfo.state + " mCurTask.isPause():" + cloud.currentTask.isPaused());
                    if (!cloud.currentTask.isPaused()) {
                        cloud.executeTask(cloud.currentTask, false);
                    } else {
                        Log.d("AuCloud.java", "initDb 1111111");
                        cloud.currentTask.setStatus(3, true);
                    }
                } else if ((cloud.currentTask != null) && (cloud.currentTask.taskInfo.isFinished())) {
                    Log.d("AuCloud.java", "initDb 22222");
                    cloud.executeTask(cloud.currentTask, false);
                } else if ((cloud.currentTask != null) && (cloud.currentTask.taskInfo.state == 3)) {
                    Log.d("AuCloud.java", "initDb 33333");
                    cloud.currentTask.setStatus(3, true);
                }
            }
        }
    }

    protected ArrayList<CloudFileTask> doInBackground(Void... params) {
        return loadTaskGroups(params);
    }

    protected void onPostExecute(ArrayList<CloudFileTask> groups) {
        onTaskGroupsLoaded(groups);
    }
}
