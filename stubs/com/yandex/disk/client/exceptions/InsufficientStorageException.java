package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): insufficient storage (507). */
public class InsufficientStorageException extends WebdavException {
    public InsufficientStorageException(String message) {
        super(message);
    }
}
