package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): other server answer. */
public class v extends w {
    public v(String message) {
        super(message);
    }
}
