package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): precondition failed (412). */
public class k extends w {
    public k(String message) {
        super(message);
    }
}
