package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): not authorized (401). */
public class WebdavNotAuthorizedException extends WebdavException {
    public WebdavNotAuthorizedException(String message) {
        super(message);
    }
}
