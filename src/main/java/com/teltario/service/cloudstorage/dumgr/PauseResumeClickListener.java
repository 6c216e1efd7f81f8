/*
 * Toggles one row's task between paused and resumed. On a click it looks up the group's entry in
 * the activity's progress map and picks the direction from that entry's status. It then updates
 * the entry and the button icon at once and asks the activity to pause or resume the task, passing
 * the entry's task id and storage type.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;
import android.view.View;

import com.teltario.service.cloudstorage.DrawableRes;

class PauseResumeClickListener implements View.OnClickListener {
    final ProgressAdapter adapter;
    final String groupId;
    final ViewHolder holder;
	PauseResumeClickListener(ProgressAdapter progressAdapter, String string,
            ViewHolder viewHolder) {
		super();
		adapter = progressAdapter;
        groupId = string;
        holder = viewHolder;
		
	}

	@Override
    public void onClick(View v) {
                   if (ProgressInfoActivity.DEBUG) {
                       Log.d("ProgressInfoActivity", "pause_or_resume_btn is clicked");
                   }
                   // A group whose entry is gone only logs, so the click has no effect.
                   if (adapter.activity.progressMap.get(groupId) == null) {
                       if (ProgressInfoActivity.DEBUG) {
                           Log.d("ProgressInfoActivity",
                                   "pause_or_resume_btn transTaskInfos.get(groupId) == null");
                       }
                   } else {
                       // Status 3 or 6 counts as stopped and is resumed; any other status is
                       // paused. These are the same values ProgressAdapter uses to pick the resume
                       // icon.
                       if (adapter.activity.progressMap.get(groupId).status == 3
                               || adapter.activity.progressMap.get(groupId).status == 6) {
                           if (ProgressInfoActivity.DEBUG) {
                               Log.d("ProgressInfoActivity",
                                       "resume taskId:" + adapter.activity.progressMap.get(groupId).taskId + " groupId:"
                                               + groupId + " name:" + adapter.activity.progressMap.get(groupId).fileName);
                           }
                           // The entry is updated before the activity is called, so a later
                           // getView for this row picks the icon that matches the click; 4 is
                           // stored on resume and 3 on pause.
                           adapter.activity.progressMap.get(groupId).status = 4;
                           holder.pauseOrResumeButton
                                   .setBackgroundResource(DrawableRes.asus_ep_task_pause);
                           adapter.activity.resumeTask(adapter.activity.progressMap.get(groupId).taskId,
                                   groupId, adapter.activity.progressMap.get(groupId).storageType);
                       } else {
                           if (ProgressInfoActivity.DEBUG) {
                               Log.d("ProgressInfoActivity", "pause taskId:" + adapter.activity.progressMap.get(groupId).taskId
                                       + " groupId:" + groupId + " name:" + adapter.activity.progressMap.get(groupId).fileName);
                           }
                           holder.pauseOrResumeButton
                                   .setBackgroundResource(DrawableRes.asus_ep_task_resume);
                           adapter.activity.progressMap.get(groupId).status = 3;
                           adapter.activity.pauseTask(adapter.activity.progressMap.get(groupId).taskId,
                                   groupId, adapter.activity.progressMap.get(groupId).storageType);
                       }
                   }
    }

}
