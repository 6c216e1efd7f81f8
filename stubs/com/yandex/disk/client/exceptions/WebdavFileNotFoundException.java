package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): file not found (404). */
public class WebdavFileNotFoundException extends WebdavException {
    public WebdavFileNotFoundException(String message) {
        super(message);
    }
}
