package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): sharing forbidden. */
public class s extends w {
    public s(String message) {
        super(message);
    }
}
