package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): input or output failed. */
public class WebdavIOException extends WebdavException {
    public WebdavIOException(String message) {
        super(message);
    }
}
