package com.teltario.commonui.syncprogress;

/**
 * What a pull-to-refresh view asks of its host: whether a pull may start, and what to do while it
 * is pulled and when it is let go to refresh.
 */
public interface PullRefreshCallback {
    boolean canStartPull();

    void onRefresh();

    void onPull(float progress);

    void onPullEnd();
}
