package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): sharing. */
public class r extends w {
    public r(String message) {
        super(message);
    }
}
