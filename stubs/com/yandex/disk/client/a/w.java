package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): a failed WebDAV request. */
public class w extends Exception {
    public w(String message) {
        super(message);
    }
}
