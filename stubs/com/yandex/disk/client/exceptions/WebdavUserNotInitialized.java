package com.yandex.disk.client.exceptions;

/** Stand-in (the Yandex Disk WebDAV client is served by no registry): user not initialized. */
public class WebdavUserNotInitialized extends WebdavException {
    public WebdavUserNotInitialized(String message) {
        super(message);
    }
}
