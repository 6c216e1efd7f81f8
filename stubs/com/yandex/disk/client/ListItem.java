package com.yandex.disk.client;

/**
 * Stand-in (the Yandex Disk WebDAV client is served by no registry): one resource of a PROPFIND
 * answer: its full path, display name, content length, last modified time (in ms, and in s),
 * whether it is a folder (a collection) and its etag.
 */
public class ListItem {
    private final String path;
    private final String name;
    private final long length;
    private final long modified;
    private final boolean folder;
    private final String etag;

    ListItem(String path, String name, long length, long modified, boolean folder, String etag) {
        this.path = path;
        this.name = name;
        this.length = length;
        this.modified = modified;
        this.folder = folder;
        this.etag = etag;
    }

    public String getFullPath() {
        return path;
    }

    public String getDisplayName() {
        return name;
    }

    public long getContentLength() {
        return length;
    }

    public long getLastUpdated() {
        return modified;
    }

    public boolean isCollection() {
        return folder;
    }

    public String getEtag() {
        return etag;
    }

    public long getLastUpdatedSeconds() {
        return modified / 1000L;
    }

    @Override
    public String toString() {
        return path + (folder ? "/" : " " + length);
    }
}
