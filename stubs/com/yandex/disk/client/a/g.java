package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): file too big for the server. */
public class g extends w {
    public g(String message) {
        super(message);
    }
}
