package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): user not initialized. */
public class ad extends w {
    public ad(String message) {
        super(message);
    }
}
