package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): file too big for the server. */
public class FileTooBigServerException extends WebdavException {
    public FileTooBigServerException(String message) {
        super(message);
    }
}
