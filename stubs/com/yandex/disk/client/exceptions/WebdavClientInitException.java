package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): client init. */
public class WebdavClientInitException extends WebdavException {
    public WebdavClientInitException(String message) {
        super(message);
    }
}
