/*
 * When a list change completes, a HeaderAdapter is first given the fragment's list view, and the
 * selection is moved past the header view. The fragment is then told the list was updated,
 * whatever the adapter type.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.adapter.CompletionCallback;
import com.teltario.filemanager.adapter.FileListController;
import com.teltario.filemanager.adapter.HeaderAdapter;

class ListChangeCallback implements CompletionCallback {

    final FileListFragment fragment;
    final FileListController adapter;

    ListChangeCallback(FileListFragment fragment, FileListController adapter){
        this.fragment = fragment;
        this.adapter = adapter;
    }

    public void onCompleted() {
        if (adapter instanceof HeaderAdapter) {
            ((HeaderAdapter) adapter).setListView(fragment.getListView());
            fragment.getListView().setSelectionAfterHeaderView();
        }

        this.fragment.onListUpdated();
    }
}
