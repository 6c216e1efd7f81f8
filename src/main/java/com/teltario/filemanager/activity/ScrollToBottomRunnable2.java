/*
 * When run, scrolls the fragment's scrollView fully in the direction given by the constant 66.
 */
package com.teltario.filemanager.activity;

class ScrollToBottomRunnable2 implements Runnable {

    final FileListFragment fragment;

    ScrollToBottomRunnable2(FileListFragment fragment){
        this.fragment = fragment;
    }

    public void run() {
        this.fragment.scrollView.fullScroll(66);
    }
}
