package com.yandex.disk.client;

/**
 * Stand-in (the Yandex Disk WebDAV client is served by no registry): hears a transfer's progress,
 * a(bytes, total), and tells through a() whether the transfer is to stop.
 */
public interface ProgressListener {
    void a(long bytes, long total);

    boolean a();
}
