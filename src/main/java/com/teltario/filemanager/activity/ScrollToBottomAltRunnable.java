/*
 * Scrolls the fragment's path scroll view fully to the right, bringing the end of the shown path
 * into view.
 */
package com.teltario.filemanager.activity;

import android.view.View;

class ScrollToBottomAltRunnable implements Runnable {
    final FileListFragment fragment;

    ScrollToBottomAltRunnable(FileListFragment f) {
        fragment = f;
    }

    public void run() {
        fragment.pathScrollView.fullScroll(View.FOCUS_RIGHT);
    }
};
