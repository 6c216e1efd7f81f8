package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): service unavailable (503). */
public class ServiceUnavailableWebdavException extends WebdavException {
    public ServiceUnavailableWebdavException(String message) {
        super(message);
    }
}
