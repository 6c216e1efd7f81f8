package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): server error. */
public class ServerException extends WebdavException {
    public ServerException(String message) {
        super(message);
    }
}
