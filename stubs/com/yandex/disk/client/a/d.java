package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): download with no space left on the device. */
public class d extends w {
    public d(String message) {
        super(message);
    }
}
