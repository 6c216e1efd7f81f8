package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): request interrupted. */
public class n extends w {
    public n(String message) {
        super(message);
    }
}
