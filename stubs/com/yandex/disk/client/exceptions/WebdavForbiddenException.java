package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): forbidden (403). */
public class WebdavForbiddenException extends WebdavException {
    public WebdavForbiddenException(String message) {
        super(message);
    }
}
