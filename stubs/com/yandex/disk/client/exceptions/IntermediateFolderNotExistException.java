package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): intermediate folder missing (409). */
public class IntermediateFolderNotExistException extends WebdavException {
    public IntermediateFolderNotExistException(String message) {
        super(message);
    }
}
