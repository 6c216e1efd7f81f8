/*
 * Turns command broadcasts from the notification activity into calls on the shared
 * DownloadAndUploadManager. The action string picks one branch: cancel, pause and resume forward a
 * task id and type (cancel also a group id), begin and stop set the manager's isActivityVisible
 * flag, and the unfinished-task action asks the manager to query pending work; any other action is
 * only logged.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class CommandReceiver extends BroadcastReceiver {
    final DownloadAndUploadManager manager;
    /**
     * Keeps the manager it is given, so every broadcast acts on that one instance.
     */
    CommandReceiver(DownloadAndUploadManager droboxmanager) {
        super();
        manager = droboxmanager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();

        Log.d("DownloadAndUploadManager", (new StringBuilder("mCommandReceiver act:")).append(act).toString());
        if(act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel") == 0) {
            String cancelTaskId = intent.getStringExtra("taskId");
            // A missing type extra arrives as -1 and is forwarded as is.
            int type = intent.getIntExtra("type", -1);
            // groupId is null when the extra is absent and is passed on unchanged.
            String groupId = intent.getStringExtra("groupId");
			manager.cancelTask(cancelTaskId, groupId, type);
		} else if(act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.pause") == 0) {
            String taskId = null;
            taskId = intent.getStringExtra("taskId");
            int type = intent.getIntExtra("type", -1);
			manager.dispatchTaskById(taskId, type);
        } else if(act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.resume") == 0) {
            String resumeTaskId = intent.getStringExtra("taskId");
            int type = intent.getIntExtra("type", -1);
			manager.pauseTaskById(resumeTaskId, type);
        } else if(act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.begin") == 0) {
            // The begin and stop actions only set this flag and start or stop no task.
            manager.isActivityVisible = true;
        } else if(act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.stop") == 0) {
            manager.isActivityVisible = false;
        } else if(act.compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask") == 0) {
			manager.queryUnfinishTasks();
        }
    }
}
