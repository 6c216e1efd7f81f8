package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): invalid user. */
public class aa extends w {
    public aa(String message) {
        super(message);
    }
}
