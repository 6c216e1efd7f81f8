/*
 * Applies a file collection's messages to a FileCollectDialog on the handler's thread. Message 0
 * appends one VFile to the static collectedFiles list, with a throttled refresh. Message 1 shows
 * the final list, finishes collecting, runs the cancel path and dismisses the dialog.
 */
package com.teltario.filemanager.dialog;

import android.os.Handler;
import android.os.Message;

import com.teltario.filemanager.utility.VFile;

import java.util.ArrayList;

class FileCollectHandler extends Handler {
    final FileCollectDialog fragment;

    FileCollectHandler(FileCollectDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (msg.obj != null) {
                    FileCollectDialog.collectedFiles.add((VFile) msg.obj);
                    // Refresh the list at most every 200 ms while files are being collected
                    if (System.currentTimeMillis() - this.fragment.lastUpdateTime >= 200) {
                        this.fragment.updateFileList(FileCollectDialog.collectedFiles);
                        this.fragment.lastUpdateTime = System.currentTimeMillis();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // A final message that carries its own list shows that list. Otherwise the
                // accumulated files are shown, which also displays files whose refresh the 200 ms
                // throttle skipped.
                if (msg.obj != null) {
                    this.fragment.updateFileList((ArrayList) msg.obj);
                } else {
                    this.fragment.updateFileList(FileCollectDialog.collectedFiles);
                }
                this.fragment.finishCollecting();
                this.fragment.onCancel(this.fragment.getDialog());
                // The state-loss variant lets the dismissal go ahead even if the fragment's state
                // has already been saved.
                this.fragment.dismissAllowingStateLoss();
                return;
            default:
                return;
        }
    }
}
