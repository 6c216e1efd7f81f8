package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): a failed WebDAV request. */
public class WebdavException extends Exception {
    public WebdavException(String message) {
        super(message);
    }
}
