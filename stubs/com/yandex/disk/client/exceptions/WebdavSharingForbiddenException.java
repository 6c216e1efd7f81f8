package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): sharing forbidden. */
public class WebdavSharingForbiddenException extends WebdavException {
    public WebdavSharingForbiddenException(String message) {
        super(message);
    }
}
