package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): client init. */
public class u extends w {
    public u(String message) {
        super(message);
    }
}
