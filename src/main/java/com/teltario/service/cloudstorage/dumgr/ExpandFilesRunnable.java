/*
 * Holds the listing and its listener so that, when run, startTaskWithList receives the listener's
 * context, message, messenger and group with that listing.
 */
package com.teltario.service.cloudstorage.dumgr;

import java.util.ArrayList;

class ExpandFilesRunnable implements Runnable {
    final ArrayList files;
    final ExpandFilesListener listener;

    ExpandFilesRunnable(ExpandFilesListener listener, ArrayList result) {
        this.listener = listener;
        this.files = result;
    }

    @Override
    public void run() {
        this.listener.cloud.startTaskWithList(this.listener.context, this.listener.msgObj, this.listener.messenger, this.listener.group, this.files);
    }
}
