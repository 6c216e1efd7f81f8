/*
 * When a reload completes, only tells the fragment its list was updated, with no header handling.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.adapter.CompletionCallback;

class ReloadCallback implements CompletionCallback {

    final FileListFragment fragment;

    ReloadCallback(FileListFragment fragment){
        this.fragment = fragment;
    }

    public void onCompleted() {
        this.fragment.onListUpdated();
    }
}
