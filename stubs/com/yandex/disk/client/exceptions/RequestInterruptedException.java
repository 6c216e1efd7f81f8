package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): request interrupted. */
public class RequestInterruptedException extends WebdavException {
    public RequestInterruptedException(String message) {
        super(message);
    }
}
