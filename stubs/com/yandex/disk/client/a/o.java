package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): server error. */
public class o extends w {
    public o(String message) {
        super(message);
    }
}
