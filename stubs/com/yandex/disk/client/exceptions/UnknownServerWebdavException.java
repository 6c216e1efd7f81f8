package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): other server answer. */
public class UnknownServerWebdavException extends WebdavException {
    public UnknownServerWebdavException(String message) {
        super(message);
    }
}
