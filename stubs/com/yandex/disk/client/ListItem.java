package com.yandex.disk.client;

/**
 * Stand-in (the Yandex Disk WebDAV client is served by no registry): one resource of a PROPFIND
 * answer. a() full path, b() display name, c() content length, d() last modified (ms),
 * e() is a folder, f() etag, g() last modified (s).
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

    public String a() {
        return path;
    }

    public String b() {
        return name;
    }

    public long c() {
        return length;
    }

    public long d() {
        return modified;
    }

    public boolean e() {
        return folder;
    }

    public String f() {
        return etag;
    }

    public long g() {
        return modified / 1000L;
    }

    @Override
    public String toString() {
        return path + (folder ? "/" : " " + length);
    }
}
