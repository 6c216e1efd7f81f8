/*
 * Restores saved transfer groups from the database and, once the connection client is ready, adds
 * them to the HomeCloud lists and starts or resumes a task. doInBackground reads the groups. If
 * there are any and the client is not ready, it starts a session with the first account name from
 * TokenHelper and that account's peeked token. A null result, from an exception or from a client
 * that is still not ready, makes onPostExecute do nothing.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenHelper;

import java.util.ArrayList;

class InitDbTask4 extends AsyncTask<Void, Void, ArrayList<CloudStorageOperation>> {

    private static final String TAG = "HomeCloud.java";

    final HomeCloud cloud;
    final Context context;
    final Handler handler;

    InitDbTask4(HomeCloud cloud, Context context, Handler handler) {
        this.cloud = cloud;
        this.context = context;
        this.handler = handler;
    }
    @Override
    protected ArrayList<CloudStorageOperation> doInBackground(Void... voids) {
        ArrayList<CloudStorageOperation> groups = cloud.readTaskGroupFromDB2(context);
        // A session is opened only when there is stored work to run.
        if (groups.size() > 0 && !cloud.connectClient.isReady()) {
            try {
                TokenHelper tokenHelper = TokenHelper.getInstance(context);
                String[] name = tokenHelper.getAccountNames("com.teltario.account.asusservice");
                if (name != null && name.length > 0) {
                    String account = name[0];
                    String token = tokenHelper.peekAuthToken(name[0], "com.teltario.asusservice.aae");
                    if (HomeCloud.debugLog) Log.d(TAG, "init mHomeCloudManager , userId=" + account);
                    cloud.connectClient.initSession(account, token, handler);
                }
            } catch (Exception e) {
                Log.e(TAG, "initDb Exception:" + e.toString());
                return null;
            }
        }
        // Readiness is checked again after initSession. If the client is still not ready, the
        // cloud is refreshed and no groups are returned, so nothing is added to the lists.
        if (!cloud.connectClient.isReady()) {
            cloud.onRefresh(context);
            return null;
        }
        return groups;
    }
    @Override
    protected void onPostExecute(ArrayList<CloudStorageOperation> result) {
        if (result != null && result.size() > 0) {
            // The flags record whether each list was empty before the restored groups are added. A
            // list that already held work gets no new task started from here.
            boolean bShouldRun = true;
            boolean bShouldRun_onlyWifi = true;
            Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" + cloud.taskInfoGroups.size() + ", mOnlyWifiGroupsList.size():" + cloud.onlyWifiGroups.size());
            if (cloud.taskInfoGroups.size() != 0) {
                bShouldRun = false;
            }
            if (cloud.onlyWifiGroups.size() != 0) {
                bShouldRun_onlyWifi = false;
            }
            cloud.addGroupsToLists(result);
            cloud.onRefresh(context);
            Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + cloud.taskInfoGroups.size() + " bShouldRun:" + bShouldRun);
            Log.d(TAG, "initDb after mOnlyWifiGroupsList.size():" + cloud.onlyWifiGroups.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
            // Example: both lists were empty and every restored group is wifi-only. taskInfoGroups
            // then stays empty, so the second branch starts the first wifi-only group. A task that
            // is paused is not executed; it gets status 3 instead.
            if (bShouldRun && cloud.taskInfoGroups.size() > 0) {
                CloudStorageOperation taskGroup = cloud.taskInfoGroups.get(0);
                cloud.currentTask = new TransferTask(cloud, context, (HomeCloud.HomeCloudTaskInfo) taskGroup.getCurrentTask());
                Log.d(TAG, "fileName:" + cloud.currentTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + cloud.currentTask.taskInfo.state + " mCurTask.isPause():" + cloud.currentTask.isPaused());
                if (!cloud.currentTask.isPaused()) {
                    cloud.executeTask(cloud.currentTask, false);
                } else {
                    Log.d(TAG, "initDb 1111111");
                    cloud.currentTask.setStatus(3, true);
                }
            } else if (bShouldRun && bShouldRun_onlyWifi && cloud.onlyWifiGroups.size() > 0) {
                CloudStorageOperation taskGroup = cloud.onlyWifiGroups.get(0);
                cloud.currentTask = new TransferTask(cloud, context, (HomeCloud.HomeCloudTaskInfo) taskGroup.getCurrentTask());
                Log.d(TAG, "fileName:" + cloud.currentTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + cloud.currentTask.taskInfo.state + " mCurTask.isPause():" + cloud.currentTask.isPaused());
                if (!cloud.currentTask.isPaused()) {
                    cloud.executeTask(cloud.currentTask, false);
                } else {
                    Log.d(TAG, "initDb 1111111");
                    cloud.currentTask.setStatus(3, true);
                }
            } else if (cloud.currentTask != null && cloud.currentTask.taskInfo.isFinished()) {
                Log.d(TAG, "initDb 22222");
                cloud.executeTask(cloud.currentTask, false);
            } else if (cloud.currentTask != null && cloud.currentTask.taskInfo.state == 3) {
                Log.d(TAG, "initDb 33333");
                cloud.currentTask.setStatus(3, true);
            }
        }
    }
}
