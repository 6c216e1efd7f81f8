/*
 * Loads saved task groups from the database on a background thread and, back on the UI thread,
 * merges them into the DropBox queues and decides whether to start a task. A loaded task is
 * started only when the matching queue was empty before the merge, so work already queued is not
 * replaced. Otherwise an existing current task may be run again or have its state reapplied.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

class InitDbTask2 extends AsyncTask<Void, Void, ArrayList<DropBoxOperation> >{
    final DropBox dropBox;
    final Context context;

    InitDbTask2(DropBox dropbox, Context context) {
        super();
        dropBox = dropbox;
        this.context = context;
    }

    @Override
    protected ArrayList<DropBoxOperation> doInBackground(Void params[]) {
        // Runs off the UI thread; the DropBox lists are only touched in onPostExecute.
        return dropBox.readTaskGroupsFromDb(context);
    }

    @Override
    protected void onPostExecute(ArrayList<DropBoxOperation> list) {
        boolean bShouldRun = false;
        // A null or empty result changes nothing.
        if(list != null && list.size() > 0) {
            Log.d("DropBox.java", (new StringBuilder("initDb before mTaskInfoGroupsList.size():")).append(dropBox.taskGroups.size()).append(", mOnlyWifiGroupsList.size():").append(dropBox.onlyWifiGroups.size()).toString());
            boolean bShouldRun2 = false;
            // Emptiness is captured before addGroups, because afterwards the lists would include
            // the loaded groups.
            bShouldRun = dropBox.taskGroups.size() == 0;
            bShouldRun2 = dropBox.onlyWifiGroups.size() == 0 ? true : false;            
            dropBox.addGroups(list);
            dropBox.onRefresh(context);
            Log.d("DropBox.java", (new StringBuilder("initDb after mTaskInfoGroupsList.size():")).append(dropBox.taskGroups.size()).append(" bShouldRun:").append(bShouldRun).toString());
            Log.d("DropBox.java", (new StringBuilder("initDb after mOnlyWifiGroupsList.size():")).append(dropBox.onlyWifiGroups.size()).append(" bShouldRun_onlyWifi:").append(bShouldRun2).toString());
            // The first regular group supplies the new current task; if it is paused it is not
            // executed but gets setStatus(3, true).
            if(bShouldRun && dropBox.taskGroups.size() > 0) {
                TaskGroup group = (TaskGroup)dropBox.taskGroups.get(0);
                dropBox.currentTask = new DropBoxIOTask(dropBox, context, (com.teltario.service.cloudstorage.dumgr.DropBox.DropBoxTaskInfo)group.getCurrentTask());
                Log.d("DropBox.java", (new StringBuilder("fileName:")).append(dropBox.currentTask.taskInfo.fileName).append(" mCurTask.taskInfo.status:").append(dropBox.currentTask.taskInfo.state).append(" mCurTask.isPause():").append(dropBox.currentTask.isPaused()).toString());
                if(!dropBox.currentTask.isPaused()) {
                    dropBox.executeTask2(dropBox.currentTask, false);
                }else {
					Log.d("DropBox.java", "initDb 1111111") ;
                    dropBox.currentTask.setStatus(3, true);
                }
            } else if(bShouldRun && bShouldRun2 && dropBox.onlyWifiGroups.size() > 0){
				TaskGroup group = (TaskGroup)dropBox.onlyWifiGroups.get(0);
				dropBox.currentTask = new DropBoxIOTask(dropBox, context, (com.teltario.service.cloudstorage.dumgr.DropBox.DropBoxTaskInfo)group.getCurrentTask());
				Log.d("DropBox.java", (new StringBuilder("fileName:")).append(dropBox.currentTask.taskInfo.fileName).append(" mCurTask.taskInfo.status:").append(dropBox.currentTask.taskInfo.state).append(" mCurTask.isPause():").append(dropBox.currentTask.isPaused()).toString());
				if(!dropBox.currentTask.isPaused()) {
					dropBox.executeTask2(dropBox.currentTask, false);
				}else {
					Log.d("DropBox.java", "initDb 1111111") ;
					dropBox.currentTask.setStatus(3, true);
				}

			} else if(dropBox.currentTask != null && dropBox.currentTask.taskInfo.isFinished()) {
                Log.d("DropBox.java", "initDb 22222") ;
                dropBox.executeTask2(dropBox.currentTask, false);
            } else if(dropBox.currentTask != null && dropBox.currentTask.taskInfo.state == 3) {
                Log.d("DropBox.java", "initDb 33333") ;
                dropBox.currentTask.setStatus(3, true);
            }

        }
    }
}
