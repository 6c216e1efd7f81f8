/*
 * Mutable record of one storage entry. Size and path are set after construction, and path stays
 * null until expandFilesInto assigns the joined path.
 */
package com.teltario.service.cloudstorage.fileops;

public class FileEntry {
    public String entryId;
    public boolean isDirectory;
    public String name;
    public String path;
    public long size;

    public FileEntry(String entryId, boolean isDirectory, String name) {
        this.entryId = entryId;
        this.isDirectory = isDirectory;
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
