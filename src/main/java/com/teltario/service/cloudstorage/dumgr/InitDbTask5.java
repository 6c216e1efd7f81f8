/*
 * Loads saved task groups from the database on a background thread, then on the main thread merges
 * them into the drive's main and only-wifi lists and decides whether to start a task.
 * doInBackground only reads. All list changes, the refresh and any executeTask or setStatus calls
 * happen in onPostExecute, so they run after the read finishes. When a list is chosen, the current
 * task of its first group is wrapped in a new SkyDriveIOTask and becomes the drive's currentTask.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

class InitDbTask5 extends AsyncTask<Void, Void, ArrayList<SkyDriveTask>> {

    final Context context;
    final SkyDrive drive;

	InitDbTask5(SkyDrive skyDrive, Context context) {
		drive = skyDrive;
		this.context = context;
	}

	@Override
    protected ArrayList<SkyDriveTask> doInBackground(Void... params) {
        return drive.readTaskGroupFromDB(context);
    }

    @Override
    protected void onPostExecute(ArrayList<SkyDriveTask> list) {
        // A null or empty result leaves the lists and the current task untouched.
        if (list != null && list.size() > 0) {
            Log.d("SkyDrive.java", "initDb before mTaskInfoGroupsList.size():" + drive.taskInfoGroups.size() + ", mOnlyWifiGroupsList.size():" + drive.onlyWifiGroups.size());
            // Both flags are taken before addGroupsToLists because they record whether each list
            // was empty before the merge; read afterwards, they would be false whenever the
            // database supplied groups to that list.
            boolean bShouldRun = false;
            boolean bShouldRun_onlyWifi = false;
            if (drive.taskInfoGroups.size() == 0) {
                bShouldRun = true;
            }
            if (drive.onlyWifiGroups.size() == 0) {
                bShouldRun_onlyWifi = true;
            }
            drive.addGroupsToLists(list);
            drive.onRefresh(context);
            Log.d("SkyDrive.java", "initDb after mTaskInfoGroupsList.size():" + drive.taskInfoGroups.size() + " bShouldRun:" + bShouldRun);
            Log.d("SkyDrive.java", "initDb after mOnlyWifiGroupsList.size():" + drive.onlyWifiGroups.size()+ " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
            // The main list takes precedence; the only-wifi list is started only when both lists
            // were empty before the merge. Otherwise an existing mCurTask is rerun when runnable,
            // or has status 3 reapplied.
            if (bShouldRun && drive.taskInfoGroups.size() > 0) {
                SkyDriveTask group = drive.taskInfoGroups.get(0);
                drive.currentTask = new SkyDriveIOTask(drive, context, (SkyDrive.SkyDriveTaskInfo) group.getCurrentTask());
                Log.d("SkyDrive.java", "fileName:" + drive.currentTask.taskInfo.fileName + " mCurTask.taskInfo.state:" + drive.currentTask.taskInfo.state + " mCurTask.isPaused():" + drive.currentTask.isPaused());
                if (!drive.currentTask.isPaused()) {
                    drive.executeTask(drive.currentTask, false);
                } else {
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "initDb 1111111");
                    }
                    drive.currentTask.setStatus(3, true);
                }
            } else if (bShouldRun && bShouldRun_onlyWifi && drive.onlyWifiGroups.size() > 0) {
                SkyDriveTask group = drive.onlyWifiGroups.get(0);
                drive.currentTask = new SkyDriveIOTask(drive, context, (SkyDrive.SkyDriveTaskInfo) group.getCurrentTask());
                Log.d("SkyDrive.java", "fileName:" + drive.currentTask.taskInfo.fileName + " mCurTask.taskInfo.state:" + drive.currentTask.taskInfo.state + " mCurTask.isPaused():" + drive.currentTask.isPaused());
                if (!drive.currentTask.isPaused()) {
                    drive.executeTask(drive.currentTask, false);
                } else {
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "initDb 1111111");
                    }
                    drive.currentTask.setStatus(3, true);
                }
            } else if (drive.currentTask != null && drive.currentTask.taskInfo.isFinished()) {
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "initDb 22222");
                }
                drive.executeTask(drive.currentTask, false);
            } else if (drive.currentTask != null && drive.currentTask.taskInfo.state == 3) {
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "initDb 33333");
                }
                drive.currentTask.setStatus(3, true);
            }
        }
    }
}
