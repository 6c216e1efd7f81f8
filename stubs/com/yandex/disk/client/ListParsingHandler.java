package com.yandex.disk.client;

/**
 * Stand-in (the Yandex Disk WebDAV client is served by no registry): receives a listing. Each
 * resource of an answer, the asked folder first, goes to handleItem(ListItem), which tells whether
 * it was kept; onPageFinished(int) follows each answer with the number kept.
 */
public abstract class ListParsingHandler {
    public abstract boolean handleItem(ListItem item);

    public abstract void onPageFinished(int count);
}
