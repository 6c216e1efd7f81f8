package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): download with no space left on the device. */
public class DownloadNoSpaceAvailableException extends WebdavException {
    public DownloadNoSpaceAvailableException(String message) {
        super(message);
    }
}
