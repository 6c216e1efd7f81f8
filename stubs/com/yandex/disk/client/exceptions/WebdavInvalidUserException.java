package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): invalid user. */
public class WebdavInvalidUserException extends WebdavException {
    public WebdavInvalidUserException(String message) {
        super(message);
    }
}
