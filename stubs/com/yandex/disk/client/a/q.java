package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): service unavailable (503). */
public class q extends w {
    public q(String message) {
        super(message);
    }
}
