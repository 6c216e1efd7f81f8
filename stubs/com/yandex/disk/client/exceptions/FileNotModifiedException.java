package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): file not modified (304). */
public class FileNotModifiedException extends WebdavException {
    public FileNotModifiedException(String message) {
        super(message);
    }
}
