/*
 * Tracks scrolling of the fragment's list. Any scroll hides a shown hint view once hints are
 * disabled or edit mode is on. Each time scrolling comes to rest, the list controller restarts its
 * operation on the current selection in the fragment's list mode.
 */
package com.teltario.filemanager.activity;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.teltario.filemanager.adapter.FileListController;
import com.teltario.filemanager.utility.AppSettings;

class ListScrollListener implements OnScrollListener {
    final FileListFragment fragment;

    ListScrollListener(FileListFragment f) {
        fragment = f;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if ((AppSettings.getInstance().isHintDisabled() || fragment.isInEditMode())
                && fragment.hintView.isShown()) {
            fragment.hintView.setVisibility(View.GONE);
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // isScrolling stays true through touch scrolling and flinging and is cleared only on idle,
        // after the controller call.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            FileListController c = fragment.getListController();
            if (c != null) {
                c.startOperation(c.getSelectedFiles(), false,
                        fragment.listMode, null);
            }
            fragment.isScrolling = false;
        } else {
            fragment.isScrolling = true;
        }
    }
};
