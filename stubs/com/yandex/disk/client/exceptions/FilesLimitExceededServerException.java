package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): files limit exceeded on the server. */
public class FilesLimitExceededServerException extends WebdavException {
    public FilesLimitExceededServerException(String message) {
        super(message);
    }
}
