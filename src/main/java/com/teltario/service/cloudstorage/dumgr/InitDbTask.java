/*
 * Reads saved task groups from the database on a background thread. On the main thread it then
 * merges them into the given AsusWebStorage and decides whether to start a task. It works directly
 * on the storage fields taskInfoGroups, onlyWifiGroups and currentTask. A group's current task is
 * started only when the matching list was empty before loading, so groups restored into a list
 * that was already in use do not start a second task.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

    class InitDbTask extends AsyncTask<Void, Void, ArrayList<TaskGroup>> {
        final Context context;
        final AsusWebStorage storage;

        InitDbTask(AsusWebStorage storage, Context context_in) {
            this.storage = storage;
            context = context_in;
        }

        /**
         * Runs off the main thread, so only the database read happens here and the storage lists
         * are not touched.
         */
        protected ArrayList<TaskGroup> doInBackground(Void... params) {
            return storage.readTaskGroupsFromDb(context);
        }

        /**
         * A null or empty result leaves storage unchanged. Otherwise this runs on the main thread,
         * like every other onPostExecute.
         */
        protected void onPostExecute(ArrayList<TaskGroup> taskGroups) {
            if(taskGroups != null && taskGroups.size() > 0){
                Log.d("AsusWebStorage.java", "initDb before mTaskInfoGroupsList.size():" + storage.taskInfoGroups.size() + ", mOnlyWifiGroupsList.size():" + storage.onlyWifiGroups.size());
                boolean bShouldRun = false;
                boolean bShouldRun_onlyWifi = false;
                // Both emptiness flags must be read before addGroups, because the lists may no
                // longer be empty after it runs.
                if(storage.taskInfoGroups.size() == 0)
                    bShouldRun = true;
                if(storage.onlyWifiGroups.size() == 0)
                    bShouldRun_onlyWifi = true;
                storage.addGroups(taskGroups);
                storage.onRefresh(context);
                Log.d("AsusWebStorage.java", "initDb after mTaskInfoGroupsList.size():" + storage.taskInfoGroups.size() + " bShouldRun:" + bShouldRun);
                Log.d("AsusWebStorage.java", "initDb after mOnlyWifiGroupsList.size():" + storage.onlyWifiGroups.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                // taskInfoGroups takes priority. The head group's current task is wrapped in a new
                // AsusWebStorageIOTask; it is executed if not paused, and otherwise setStatus(3,
                // true) is applied instead.
                if(bShouldRun && storage.taskInfoGroups.size() > 0){
                    TaskGroup taskGroup = storage.taskInfoGroups.get(0);
                    storage.currentTask = new AsusWebStorageIOTask(storage, context, (AsusWebStorage.AsusWebStorageTaskInfo)taskGroup.getCurrentTask());
                    Log.d("AsusWebStorage.java", "fileName:" + storage.currentTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + storage.currentTask.taskInfo.state + " mCurTask.isPause():" + storage.currentTask.isPaused());
                    if(!storage.currentTask.isPaused()){
                        storage.executeTask(storage.currentTask, false);
                    } else {
                        if(AsusWebStorage.debug)
                            Log.d("AsusWebStorage.java", "initDb 00000");
                        storage.currentTask.setStatus(3, true);
                    }
                } else if(bShouldRun && bShouldRun_onlyWifi && storage.onlyWifiGroups.size() > 0){
                    TaskGroup taskGroup = storage.onlyWifiGroups.get(0);
                    storage.currentTask = new AsusWebStorageIOTask(storage, context, (AsusWebStorage.AsusWebStorageTaskInfo)taskGroup.getCurrentTask());
                    Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList fileName:" + storage.currentTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + storage.currentTask.taskInfo.state + " mCurTask.isPause():" + storage.currentTask.isPaused());
                    if(!storage.currentTask.isPaused()){
                        storage.executeTask(storage.currentTask, false);
                    } else {
                        if(AsusWebStorage.debug)
                            Log.d("AsusWebStorage.java", "initDb 1111111");
                        storage.currentTask.setStatus(3, true);
                    }
                } else if(storage.currentTask != null && storage.currentTask.taskInfo.isFinished()){
                    if(AsusWebStorage.debug)
                        Log.d("AsusWebStorage.java", "initDb 22222");
                    storage.executeTask(storage.currentTask, false);
                } else if(storage.currentTask != null && storage.currentTask.taskInfo.state == 3){
                    if(AsusWebStorage.debug)
                        Log.d("AsusWebStorage.java", "initDb 33333");
                    storage.currentTask.setStatus(3, true);
                }
            }
        }
    }
