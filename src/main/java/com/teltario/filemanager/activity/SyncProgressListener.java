/*
 * Connects pull-to-refresh to the fragment. A pull may start only when nothing is loading and the
 * list is empty or its first child sits at the very top. A finished pull rescans the current
 * folder, or shows dialog 19 when the network is down.
 */
package com.teltario.filemanager.activity;

class SyncProgressListener implements com.teltario.commonui.syncprogress.PullRefreshCallback {
    final FileListFragment fragment;

    SyncProgressListener(FileListFragment f) {
        fragment = f;
    }

    @Override
    public boolean canStartPull() {
        // getChildAt(0) is safe here because the empty case is checked first.
        return !fragment.isLoading() && (fragment.getListView().getChildCount() == 0 || fragment.getListView().getChildAt(0).getTop() == 0);
    }

    @Override
    public void onRefresh() {
        if (!((FileManagerApplication) fragment.activity.getApplication()).isNetworkConnected()) {
            fragment.activity.displayDialog(19, Integer.valueOf(3));
        } else {
            // The cloud-storage service lists the cloud folder again.
            fragment.startScanFile(fragment.currentFolder, 1, true);
        }
    }

    @Override
    public void onPull(float progress) {
    }

    @Override
    public void onPullEnd() {

    }
};
