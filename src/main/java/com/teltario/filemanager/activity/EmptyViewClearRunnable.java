/*
 * Clears the text of the fragment's list empty view when run; the empty view must be a TextView,
 * or the cast throws.
 */
package com.teltario.filemanager.activity;

import android.widget.TextView;

class EmptyViewClearRunnable implements Runnable {

    final FileListFragment fragment;

    EmptyViewClearRunnable(FileListFragment fragment){
        this.fragment = fragment;
    }

    public void run() {
        ((TextView) this.fragment.getListView().getEmptyView()).setText("");
    }
}
