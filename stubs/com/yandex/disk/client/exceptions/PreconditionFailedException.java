package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): precondition failed (412). */
public class PreconditionFailedException extends WebdavException {
    public PreconditionFailedException(String message) {
        super(message);
    }
}
