package com.yandex.disk.client;

/**
 * Stand-in (the Yandex Disk WebDAV client is served by no registry): hears a transfer's progress,
 * updateProgress(bytes, total), and tells through hasCancelled() whether the transfer is to stop.
 */
public interface ProgressListener {
    void updateProgress(long bytes, long total);

    boolean hasCancelled();
}
