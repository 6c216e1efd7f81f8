package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): a download stopped by its listener. */
public class CancelledDownloadException extends WebdavException {
    public CancelledDownloadException(String message) {
        super(message);
    }
}
