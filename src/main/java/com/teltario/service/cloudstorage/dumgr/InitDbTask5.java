package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

/**
 * Loads saved task groups in the background, then on the main thread merges them into drive and
 * may start a task.
 */
class InitDbTask5 extends AsyncTask<Void, Void, ArrayList<TaskInfoGroup>> {

    final Context context;
    final SkyDrive drive;

	InitDbTask5(SkyDrive skyDrive, Context context) {
		drive = skyDrive;
		this.context = context;
	}

	@Override
    protected ArrayList<TaskInfoGroup> doInBackground(Void... params) {
        return drive.loadTaskGroups(context);
    }

    @Override
    protected void onPostExecute(ArrayList<TaskInfoGroup> list) {
        // A null or empty result leaves drive untouched.
        if (list != null && list.size() > 0) {
            Log.d("SkyDrive.java", "initDb before mTaskInfoGroupsList.size():" + drive.mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + drive.mOnlyWifiGroupsList.size());
            // Emptiness is checked before addTaskGroups, so only a list that was empty before the
            // merge gets its first group started here.
            boolean bShouldRun = false;
            boolean bShouldRun_onlyWifi = false;
            if (drive.mTaskInfoGroupsList.size() == 0) {
                bShouldRun = true;
            }
            if (drive.mOnlyWifiGroupsList.size() == 0) {
                bShouldRun_onlyWifi = true;
            }
            drive.addTaskGroups(list);
            drive.updateGroupLists(context);
            Log.d("SkyDrive.java", "initDb after mTaskInfoGroupsList.size():" + drive.mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
            Log.d("SkyDrive.java", "initDb after mOnlyWifiGroupsList.size():" + drive.mOnlyWifiGroupsList.size()+ " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
            // The main list takes precedence; the only-wifi list is started only when the main
            // list was not started. If neither list was empty before the merge, an existing
            // mCurTask is rerun when runnable, or has status 3 reapplied.
            if (bShouldRun && drive.mTaskInfoGroupsList.size() > 0) {
                TaskInfoGroup group = drive.mTaskInfoGroupsList.get(0);
                // mCurTask is replaced by the first group's current task. It runs unless already
                // paused; otherwise status 3 is applied again with true.
                drive.mCurTask = new SkyDriveTask(drive, context, (SkyDrive.SkyDriveTaskInfo) group.getCurrentTaskInfo());
                Log.d("SkyDrive.java", "fileName:" + drive.mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + drive.mCurTask.taskInfo.status + " mCurTask.isPause():" + drive.mCurTask.isPause());
                if (!drive.mCurTask.isPause()) {
                    drive.runTask(drive.mCurTask, false);
                } else {
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "initDb 1111111");
                    }
                    drive.mCurTask.setStatus(3, true);
                }
            } else if (bShouldRun_onlyWifi && drive.mOnlyWifiGroupsList.size() > 0) {
                TaskInfoGroup group = drive.mOnlyWifiGroupsList.get(0);
                drive.mCurTask = new SkyDriveTask(drive, context, (SkyDrive.SkyDriveTaskInfo) group.getCurrentTaskInfo());
                Log.d("SkyDrive.java", "fileName:" + drive.mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + drive.mCurTask.taskInfo.status + " mCurTask.isPause():" + drive.mCurTask.isPause());
                if (!drive.mCurTask.isPause()) {
                    drive.runTask(drive.mCurTask, false);
                } else {
                    if (SkyDrive.debugEnabled) {
                        Log.d("SkyDrive.java", "initDb 1111111");
                    }
                    drive.mCurTask.setStatus(3, true);
                }
            } else if (drive.mCurTask != null && drive.mCurTask.taskInfo.isRunnable()) {
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "initDb 22222");
                }
                drive.runTask(drive.mCurTask, false);
            } else if (drive.mCurTask != null && drive.mCurTask.taskInfo.status == 3) {
                if (SkyDrive.debugEnabled) {
                    Log.d("SkyDrive.java", "initDb 33333");
                }
                drive.mCurTask.setStatus(3, true);
            }
        }
    }
}
