package com.yandex.disk.client;

/**
 * Stand-in (the Yandex Disk WebDAV client is served by no registry): receives a listing. Each
 * resource of an answer, the asked folder first, goes to a(ListItem), which tells whether it was
 * kept; a(int) follows each answer with the number kept.
 */
public abstract class ListParsingHandler {
    public abstract boolean a(ListItem item);

    public abstract void a(int count);
}
