package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): files limit exceeded on the server. */
public class h extends w {
    public h(String message) {
        super(message);
    }
}
