/*
 * Keeps a ProgressInfoActivity's transfer list in step with broadcasts from the transfer service.
 * Three actions are handled, each matched as an exact string: update_progress, complete and
 * responseUnFinishTask; any other action is ignored. The receiver writes straight into the
 * activity's progressMap, keyed by group id, and its groupIds list, which hold the same keys. It
 * then calls handleUpdateMessage with 0 for live updates and removals, and with 1 for the
 * unfinished-task reply.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ProgressInfoReceiver extends BroadcastReceiver {
    final ProgressInfoActivity activity;

    ProgressInfoReceiver(ProgressInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ProgressInfoActivity.DEBUG)
            Log.d("ProgressInfoActivity", "mProgressInfoReceiver act:" + action);

        // compareTo returns 0 only for identical strings, so this is an exact match; a null action
        // throws a NullPointerException here.
        if (action
                .compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress") == 0) {
            String groupId;
            int type;
            int progress;
            String fileName;
            String description;
            String taskId;
            int status;
            int direction;
            String sizeText;
            // When extras are missing, type falls back to -1, progress to 0, status to 1 and
            // tasktype to 1, and the string extras come back null.
            groupId = intent.getStringExtra("groupId");
            type = intent.getIntExtra("type", -1);
            progress = intent.getIntExtra("progress", 0);
            fileName = intent.getStringExtra("fileName");
            description = intent.getStringExtra("description");
            taskId = intent.getStringExtra("taskId");
            status = intent.getIntExtra("status", 1);
            direction = intent.getIntExtra("tasktype", 1);
            // The app_name extra becomes the entry's sizeText.
            sizeText = intent.getStringExtra("app_name");

            if (ProgressInfoActivity.DEBUG) {
                Log.d("ProgressInfoActivity", "mProgressInfoReceiver groupId:" + groupId + " type:"
                        + type + " progress:" + progress +" fileName:"+fileName +" description:"+description+" taskId:"+taskId+" status:"+status +" appname:"+sizeText + " tasktype:"+direction);
            }

            // The first update for a group creates its entry and appends the id to groupIds; later
            // updates reuse that entry, so the fileName and type passed here are only its starting
            // values.
            if (!activity.progressMap.containsKey(groupId)) {
                if (ProgressInfoActivity.DEBUG) {
                    Log.d("ProgressInfoActivity", "mProgressInfoReceiver transTaskInfos add groupId:"
                            + groupId);
                }
                activity.progressMap.put(groupId, new TaskProgressInfo(activity,
                        fileName, type));
                activity.groupIds.add(groupId);
            }
            if (ProgressInfoActivity.DEBUG) {
                Log.d("ProgressInfoActivity", "BROADCAST_ACTION_UPDATE_PROGRESS transTaskInfos.size:"
                        + activity.progressMap.size() + " indexList.size():" + activity.groupIds.size());
            }

            // Status 3 updates only the description and keeps every other field from the last
            // non-3 update; for example, an entry at 40 percent that receives status 3 with
            // progress 0 still shows 40.
            if (status != 3) {
                activity.progressMap.get(groupId).progress = progress;
                activity.progressMap.get(groupId).description = description;
                activity.progressMap.get(groupId).taskId = taskId;
                activity.progressMap.get(groupId).status = status;
                activity.progressMap.get(groupId).sizeText = sizeText;
                activity.progressMap.get(groupId).direction = direction;
                activity.progressMap.get(groupId).fileName = fileName;
                activity.handleUpdateMessage(0, groupId);
            } else {
                activity.progressMap.get(groupId).description = description;
                activity.handleUpdateMessage(0, groupId);
            }
        } else if (action
                .compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.complete") == 0) {
            String groupId;
            groupId = intent.getStringExtra("groupId");

            if (ProgressInfoActivity.DEBUG) {
                Log.d("ProgressInfoActivity", "mProgressInfoReceiver BROADCAST_ACTION_CLEAR_UI groupId:"
                        + groupId);
            }

            // Removes the group from both collections only when it is present, keeping the two in
            // step.
            if (activity.progressMap.containsKey(groupId)) {
                activity.groupIds.remove(groupId);
                activity.progressMap.remove(groupId);
            }

            if (ProgressInfoActivity.DEBUG) {
                Log.d("ProgressInfoActivity", "BROADCAST_ACTION_COMPLETE transTaskInfos.size:"
                        + activity.progressMap.size() + " indexList.size():" + activity.groupIds.size());
            }
            // Called even for an unknown id, so the activity refreshes on every complete
            // broadcast.
            activity.handleUpdateMessage(0, groupId);

        } else if (action
                .compareTo("com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask") == 0) {
            String groupId;
            int type;
            int progress;
            String fileName;
            String description;
            String taskId;
            int status;
            int direction;
            String sizeText;
            groupId = intent.getStringExtra("groupId");
            type = intent.getIntExtra("type", -1);
            progress = intent.getIntExtra("progress", 0);
            fileName = intent.getStringExtra("fileName");
            description = intent.getStringExtra("description");
            taskId = intent.getStringExtra("taskId");
            // Unlike update_progress, a missing status defaults to 0 here, and status 3 gets no
            // special case: every field below is overwritten.
            status = intent.getIntExtra("status", 0);
            direction = intent.getIntExtra("tasktype", 1);
            sizeText = intent.getStringExtra("app_name");

            if (ProgressInfoActivity.DEBUG) {
                Log.d("ProgressInfoActivity", "BROADCAST_ACTION_RESPONSE_UNFINISH_TASK groupId:"
                        + groupId + " type:" + type + " progress:" + progress + " fileName:"
                        + fileName + " description:" + description + " taskId:"
                        + taskId + " status:" + status + " appname:" + sizeText + " tasktype:" + direction);
            }

            if (!activity.progressMap.containsKey(groupId)) {
                if (ProgressInfoActivity.DEBUG) {
                    Log.d("ProgressInfoActivity", "mProgressInfoReceiver transTaskInfos add groupId:"
                            + groupId);
                }
                activity.progressMap.put(groupId, new TaskProgressInfo(activity,
                        fileName, type));
                activity.groupIds.add(groupId);
            }

            activity.progressMap.get(groupId).progress = progress;
            activity.progressMap.get(groupId).description = description;
            activity.progressMap.get(groupId).taskId = taskId;
            activity.progressMap.get(groupId).status = status;
            activity.progressMap.get(groupId).sizeText = sizeText;
            activity.progressMap.get(groupId).direction = direction;
            activity.progressMap.get(groupId).fileName = fileName;

            if (ProgressInfoActivity.DEBUG) {
                Log.d("ProgressInfoActivity","BROADCAST_ACTION_RESPONSE_UNFINISH_TASK transTaskInfos.size:"
                        + activity.progressMap.size() + " indexList.size():" + activity.groupIds.size());
            }

            // Message kind 1 marks this reply apart from the live updates, which use 0.
            activity.handleUpdateMessage(1, groupId);
        }
    }
}
