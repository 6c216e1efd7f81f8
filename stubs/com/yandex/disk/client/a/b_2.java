package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): listing cancelled. */
public class b_2 extends w {
    public b_2(String message) {
        super(message);
    }
}
