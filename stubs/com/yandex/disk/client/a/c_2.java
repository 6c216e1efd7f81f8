package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): a transfer stopped by its listener. */
public class c_2 extends w {
    public c_2(String message) {
        super(message);
    }
}
