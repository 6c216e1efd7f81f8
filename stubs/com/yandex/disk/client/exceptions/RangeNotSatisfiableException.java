package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): range not satisfiable (416). */
public class RangeNotSatisfiableException extends WebdavException {
    public RangeNotSatisfiableException(String message) {
        super(message);
    }
}
