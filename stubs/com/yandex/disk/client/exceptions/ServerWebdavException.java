package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): server failure. */
public class ServerWebdavException extends WebdavException {
    public ServerWebdavException(String message) {
        super(message);
    }
}
