/*
 * On each run, builds a UiHelper from the home fragment's activity and the path of its first
 * category, then shows it; categories must not be empty, or get(0) fails.
 */
package com.teltario.filemanager.activity;

import com.teltario.filemanager.ui.UiHelper;

class ShowUiRunnable implements Runnable {
    final HomePageFragment fragment;

    ShowUiRunnable(HomePageFragment context) {
        this.fragment = context;
    }

    @Override
    public void run() {
        UiHelper uiHelper = new UiHelper(fragment.getActivity(),
                fragment, fragment.categories.get(0).path);
        if (uiHelper != null)
            uiHelper.show();
    }
}
