package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): an upload stopped by its listener. */
public class CancelledUploadingException extends WebdavException {
    public CancelledUploadingException(String message) {
        super(message);
    }
}
