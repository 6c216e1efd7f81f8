package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): sharing. */
public class SharingException extends WebdavException {
    public SharingException(String message) {
        super(message);
    }
}
