package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): input or output failed. */
public class p extends w {
    public p(String message) {
        super(message);
    }
}
