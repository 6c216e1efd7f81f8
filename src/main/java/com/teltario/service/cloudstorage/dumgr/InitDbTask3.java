/*
 * Restores Google Drive task groups from the database off the UI thread, then merges them into the
 * drive's group lists on the UI thread and decides whether to start work. A queue is started only
 * if it was empty before the merge, so work that is already queued is not disturbed. The normal
 * list takes priority, and the wifi-only list is tried only when both lists were empty beforehand.
 * Otherwise an existing current task is executed again if its info reports finished, or its paused
 * state 3 is sent again.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

class InitDbTask3 extends AsyncTask<Void, Long, ArrayList<DriveFileTask>> {
	final GoogleDrive drive;
	final Context context;

	InitDbTask3(GoogleDrive drive, Context context) {
		this.drive = drive;
		this.context = context;
	}

	@Override
	protected ArrayList<DriveFileTask> doInBackground(Void... params) {
		return drive.readGroupsFromDB(context);
	}

	@Override
	protected void onPostExecute(ArrayList<DriveFileTask> taskGroupList) {
		// A null or empty result leaves all lists and the current task untouched.
		if ((taskGroupList != null) && (taskGroupList.size() > 0)) {

			Log.d("GoogleDrive.java", "initDb" + " before" + " mTaskInfoGroupsList.size():" + drive.taskGroups.size()
					+ ", mOnlyWifiGroupsList.size():" + drive.wifiOnlyGroups.size());

			boolean bShouldRun = false;
			boolean bShouldRun_onlyWifi = false;

			// Emptiness is sampled before addGroups, because after the merge both lists may hold
			// groups.
			if (drive.taskGroups.size() == 0) {
				bShouldRun = true;
			}
			if (drive.wifiOnlyGroups.size() == 0) {
				bShouldRun_onlyWifi = true;
			}

			drive.addGroups(taskGroupList);
			drive.onRefresh(context);

			Log.d("GoogleDrive.java", "initDb" + " after" + " mTaskInfoGroupsList.size():" + drive.taskGroups.size()
					+ " bShouldRun:" + bShouldRun);

			Log.d("GoogleDrive.java", "initDb" + " after" + " mOnlyWifiGroupsList.size():" + drive.wifiOnlyGroups.size()
					+ " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

			// Example: both lists are empty before the merge and the merge adds a normal group, so
			// this branch runs on that group. The wifi-only branch starts its first group only
			// when no normal group exists after the merge.
			if (bShouldRun && drive.taskGroups.size() > 0) {
				TaskGroup task = drive.taskGroups.get(0);
				// The current task is rebuilt from the group's current task info and replaces any
				// previous currentTask.
				drive.currentTask = new DriveIOTask(drive, context, (GoogleDrive.GoogleDriveTaskInfo) task.getCurrentTask());

				if (GoogleDrive.debugLog)
					Log.d("GoogleDrive.java", "fileName:" + drive.currentTask.taskInfo.fileName
							+ " mCurTask.taskInfo.status:" + drive.currentTask.taskInfo.state
							+ " mCurTask.isPause():" + drive.currentTask.isPaused());

				// A restored task that was paused is not executed; setStatus(3, true) reports the
				// paused state again instead.
				if (!drive.currentTask.isPaused()) {
					drive.executeTask(drive.currentTask, false);
				} else {
					if (GoogleDrive.debugLog)
						Log.d("GoogleDrive.java", "initDb 1111111");
					drive.currentTask.setStatus(3, true);
				}
			} else if (bShouldRun && bShouldRun_onlyWifi && drive.wifiOnlyGroups.size() > 0) {
				TaskGroup task = drive.wifiOnlyGroups.get(0);
				drive.currentTask = new DriveIOTask(drive, context, (GoogleDrive.GoogleDriveTaskInfo) task.getCurrentTask());

				if (GoogleDrive.debugLog)
					Log.d("GoogleDrive.java", "mOnlyWifiGroupsList" + " fileName:" + drive.currentTask.taskInfo.fileName
							+ " mCurTask.taskInfo.status:" + drive.currentTask.taskInfo.state
							+ " mCurTask.isPause():" + drive.currentTask.isPaused());

				if (!drive.currentTask.isPaused()) {
					drive.executeTask(drive.currentTask, false);
				} else {
					if (GoogleDrive.debugLog)
						Log.d("GoogleDrive.java", "initDb 1111111");
					drive.currentTask.setStatus(3, true);
				}
			} else if ((drive.currentTask != null) && drive.currentTask.taskInfo.isFinished()) {
				if (GoogleDrive.debugLog)
					Log.d("GoogleDrive.java", "initDb 22222");
				drive.executeTask(drive.currentTask, false);
			} else if ((drive.currentTask != null)
					&& drive.currentTask.taskInfo.state == 3) {
			    // Report the paused state again
				if (GoogleDrive.debugLog)
					Log.d("GoogleDrive.java", "initDb 33333");
				drive.currentTask.setStatus(3, true);
			}
		}
	}
}
