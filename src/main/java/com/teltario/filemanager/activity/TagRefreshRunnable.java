/*
 * Runnable that starts the activity's stored tag container refresh task with the given container,
 * but only when that task exists and is still PENDING. An AsyncTask may be executed only once, so
 * a running or finished task is left alone.
 */
package com.teltario.filemanager.activity;

import android.os.AsyncTask;

class TagRefreshRunnable implements Runnable  {
    final FileManagerActivity activity;
    final com.google.android.gms.tagmanager.g tagContainer;

    TagRefreshRunnable(FileManagerActivity activity, com.google.android.gms.tagmanager.g tagContainer) {
        super();
        this.activity = activity;
        this.tagContainer = tagContainer;
    }

    @Override
    public void run() {
        if (activity.tagContainerRefreshTask != null) {
            if (activity.tagContainerRefreshTask.getStatus() == AsyncTask.Status.PENDING) {
                activity.tagContainerRefreshTask.execute(new com.google.android.gms.tagmanager.g[] {tagContainer});
            }
        }
    }
}
