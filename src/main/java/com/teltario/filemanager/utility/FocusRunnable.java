/*
 * Posted by ListGridFragment after it finds its views, this task tells the list view, and the grid
 * view when one exists, that it can take focus.
 */
package com.teltario.filemanager.utility;

final class FocusRunnable implements Runnable {
    final ListGridFragment fragment;

    FocusRunnable(ListGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.listView.focusableViewAvailable(this.fragment.listView);
        if (fragment.gridView != null) {
            fragment.gridView.focusableViewAvailable(this.fragment.gridView);
        }
    }
}
