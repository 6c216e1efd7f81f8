package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): file not found (404). */
public class x extends w {
    public x(String message) {
        super(message);
    }
}
