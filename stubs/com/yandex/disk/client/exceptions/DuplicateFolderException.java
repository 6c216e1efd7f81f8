package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): folder exists (405). */
public class DuplicateFolderException extends WebdavException {
    public DuplicateFolderException(String message) {
        super(message);
    }
}
