package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): forbidden (403). */
public class y extends w {
    public y(String message) {
        super(message);
    }
}
