/*
 * Holds one entry's name, path, entry id, MIME type, directory flag and size for a CopyFilesTask,
 * starting from empty strings, false and zero.
 */
package com.teltario.service.cloudstorage.task;

class TaskState {

    final CopyFilesTask context;
    String name;
    String path;
    String entryId;
    String mimeType;
    boolean isDirectory;
    long size;

    TaskState(CopyFilesTask copyfilestask) {
        context = copyfilestask;
        name = "";
        path = "";
        entryId = "";
        mimeType = "";
        isDirectory = false;
        size = 0L;
    }
}
