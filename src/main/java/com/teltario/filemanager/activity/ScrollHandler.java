/*
 * Keeps the fragment's list scrolling in steps while it receives message 0. Direction 0 scrolls 8
 * pixels up and direction 1 scrolls 8 pixels down, and each step posts the same message again 150
 * ms later. The loop stops when the view is gone, when the direction is any other value, or when
 * the pending message is removed from this handler.
 */
package com.teltario.filemanager.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class ScrollHandler extends Handler {
    final FileListFragment fragment;

    ScrollHandler(FileListFragment f) {
        super();
        fragment = f;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                if (fragment.getView() != null) {
                    int direction = (Integer) msg.obj;
                    fragment.getListView().setSmoothScrollbarEnabled(true);
                    if (direction == 0) {
                        // A negative distance scrolls toward the top, and duration 0 applies it at
                        // once.
                        fragment.getListView().smoothScrollBy(-8, 0);
                        Message next = obtainMessage(0, Integer.valueOf(0));
                        sendMessageDelayed(next, 150);
                    } else if (direction == 1) {
                        fragment.getListView().smoothScrollBy(8, 0);
                        Message next = obtainMessage(0, Integer.valueOf(1));
                        sendMessageDelayed(next, 150);
                    }
                } else {
                    Log.d("FileListFragment", "mScrollHandler get null mList object");
                }
                break;
            }
        }
    }
};
