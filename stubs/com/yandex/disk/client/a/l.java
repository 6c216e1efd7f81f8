package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): range not satisfiable (416). */
public class l extends w {
    public l(String message) {
        super(message);
    }
}
