/*
 * Background task that refreshes a Google Tag Manager container off the UI thread. doInBackground
 * passes its arguments to refreshContainer, which calls b() on the first container only.
 */
package com.teltario.filemanager.activity;

import android.os.AsyncTask;
import android.util.Log;

class TagContainerRefreshTask extends AsyncTask<com.google.android.gms.tagmanager.g, Void, Void> {
    final FileManagerActivity activity;

    TagContainerRefreshTask(FileManagerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(com.google.android.gms.tagmanager.g containers[]) {
        return refreshContainer(containers);
    }

    protected Void refreshContainer(com.google.android.gms.tagmanager.g containers[]) {
        Log.i("FileManagerActivity", "TagContainerRefreshTask, ready to refresh container");
        // At least one container must be passed, because only index 0 is read.
        containers[0].b();
        return null;
    }
}
