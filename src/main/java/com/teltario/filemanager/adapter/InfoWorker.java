package com.teltario.filemanager.adapter;

import com.teltario.filemanager.utility.FileInfo;

import java.io.File;

/**
 * The info thread of InfoLoader: takes the newest request, counts what its folder holds and reports
 * through the loader's handler; the thread ends when no request is left.
 */
class InfoWorker implements Runnable {
    final InfoLoader loader;
    private final InfoRequestStack queue;
    private volatile boolean cancelled;

    InfoWorker(InfoLoader loader, InfoRequestStack queue) {
        this.loader = loader;
        this.queue = queue;
    }

    /** The folder being counted reports nothing. */
    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        while (true) {
            InfoRequest request;
            synchronized (loader.lock) {
                if (queue.isEmpty()) {
                    loader.thread = null;
                    return;
                }
                request = queue.pop();
                cancelled = false;
            }
            FileInfo info = new FileInfo();
            count(request.file, info);
            if (!cancelled) {
                request.info = info;
                loader.handler.sendMessage(loader.handler.obtainMessage(InfoHandler.MSG_UPDATE, request));
            }
        }
    }

    private void count(File folder, FileInfo info) {
        File[] children = folder.listFiles();
        for (int i = 0; children != null && i < children.length && !cancelled; i++) {
            if (children[i].isDirectory()) {
                info.dirCount++;
                count(children[i], info);
            } else {
                info.fileCount++;
                info.totalSize += children[i].length();
            }
        }
    }
}
