package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): not authorized (401). */
public class ab extends w {
    public ab(String message) {
        super(message);
    }
}
