/*
 * Abstract base for file accessors over different kinds of storage: subclasses supply existence,
 * rename, type, size, write access, name and output stream, while the base keeps the raw path.
 */
package com.teltario.storage.file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Accessor of all kinds of storage
 */
public abstract class StorageFile {
    protected String path; // raw path

    protected StorageFile(String path) {
        // A null path fails at construction, so getPath returns null only if a subclass reassigns
        // the protected field.
        if (path == null) throw new NullPointerException("Path can't be null");
        this.path = path;
    }

    public abstract boolean exists();

    public abstract boolean renameTo(String dstPath);

    public abstract boolean isDirectory();

    public abstract OutputStream openOutputStream() throws IOException;

    public abstract long length();

    public abstract boolean canWrite();

    public abstract String getName();

    public String getPath() {
        return path;
    }

}
