/*
 * Handles a row's cancel button: when the activity's progress map still holds an entry for the
 * row's group, it asks the activity to cancel that entry's task with the entry's task id and
 * storage type; otherwise nothing happens.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final ProgressAdapter adapter;
    final String groupId;
	CancelClickListener(ProgressAdapter progressAdapter, String string) {
		super();
		adapter = progressAdapter;
        groupId = string;
	}

	@Override
    public void onClick(View v) {
        if (ProgressInfoActivity.DEBUG) {
            Log.d("ProgressInfoActivity", "cancel_btn is clicked");
        }
        if (adapter.activity.progressMap.get(groupId) != null) {
            adapter.activity.cancelTask(adapter.activity.progressMap.get(groupId).taskId, groupId,
                    adapter.activity.progressMap.get(groupId).storageType);
        }
    }

}
