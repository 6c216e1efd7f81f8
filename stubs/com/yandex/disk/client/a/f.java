package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): file not modified (304). */
public class f extends w {
    public f(String message) {
        super(message);
    }
}
