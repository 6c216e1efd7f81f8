package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): intermediate folder missing (409). */
public class j extends w {
    public j(String message) {
        super(message);
    }
}
