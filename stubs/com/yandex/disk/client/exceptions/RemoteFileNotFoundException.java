package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): remote file not found. */
public class RemoteFileNotFoundException extends WebdavException {
    public RemoteFileNotFoundException(String message) {
        super(message);
    }
}
