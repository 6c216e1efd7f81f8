/*
 * Asks PackageInstallHandler to refresh with the fragment's context, but only when constructed
 * with refresh set; otherwise running it does nothing.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.adapter.grouper.categoryparser.PackageInstallHandler;

class CategoryRefreshRunnable implements Runnable {

    final HomePageFragment fragment;
    final boolean refresh;

    CategoryRefreshRunnable(HomePageFragment fragment, boolean refresh) {
        this.fragment = fragment;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        if (refresh)
            PackageInstallHandler
                    .refresh(fragment.context);
    }
}
