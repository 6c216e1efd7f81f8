package com.yandex.disk.client.a;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): unsupported media type (415). */
public class t extends w {
    public t(String message) {
        super(message);
    }
}
