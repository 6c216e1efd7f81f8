package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): folder exists (405). */
public class e_2 extends w {
    public e_2(String message) {
        super(message);
    }
}
