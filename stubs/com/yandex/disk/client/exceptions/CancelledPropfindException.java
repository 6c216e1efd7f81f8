package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): listing cancelled. */
public class CancelledPropfindException extends WebdavException {
    public CancelledPropfindException(String message) {
        super(message);
    }
}
