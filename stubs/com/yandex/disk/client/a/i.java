package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): insufficient storage (507). */
public class i extends w {
    public i(String message) {
        super(message);
    }
}
