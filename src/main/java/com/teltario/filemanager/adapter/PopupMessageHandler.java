/*
 * Runs the delayed preview: message 0 calls showPendingPreview with the index, position, size and
 * key held on the helper when the message is handled, not when it was sent; other codes do
 * nothing.
 */
package com.teltario.filemanager.adapter;

import android.os.Handler;
import android.os.Message;

class PopupMessageHandler extends Handler {
    final AirViewHelper adapter;

    PopupMessageHandler(AirViewHelper helper) {
        adapter = helper;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                adapter.showPendingPreview(adapter.pendingIndex, (int) adapter.pendingX, (int) adapter.pendingY, adapter.pendingWidth, adapter.currentKey, adapter.pendingHeight);
                break;
        }
    }
}
