/*
 * Base for entries that pair a source file (file) with a destination path. restore() moves the
 * source onto that path and creates missing parent directories first, while exists() checks
 * whether something already sits at the destination. The destination file is built lazily from
 * getPath(), so path must be set before exists() or restore() is called.
 */
package com.teltario.filemanager.functionaldirectory;

import com.teltario.filemanager.utility.FileSizeFormatter;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.File;

public abstract class AbstractDirectoryEntry implements DirectoryEntry {

    protected VFile localFile;
    protected VFile file;
    protected String path;

    protected AbstractDirectoryEntry(final VFile file) {
        this.file = file;
    }

    /**
     * The destination is the parent's path, then "/", then the child name; for example, parent
     * "/sdcard/A" and child "b.txt" give "/sdcard/A/b.txt".
     */
    protected AbstractDirectoryEntry(final VFile recyclebinFile, final DirectoryEntry parent,
            final String childName) {
        this.file = recyclebinFile;
        StringBuilder builder = new StringBuilder();
        builder.append(parent.getPath()).append("/").append(childName);
        this.path = builder.toString();
    }

    /**
     * Created from getPath() on first use and cached after that.
     */
    private VFile getLocalFile() {
        if (localFile == null) {
            localFile = new LocalVFile(getPath());
        }
        return localFile;
    }

    @Override
    public boolean exists() {
        return getLocalFile().exists();
    }

    @Override
    public boolean restore() {
        final File target = getLocalFile();
        final File parent = new LocalVFile(target.getParent());

        boolean result = true;

        // If the parent is missing and can't be created, the failure is reported and no rename is
        // tried; otherwise the result is what renameTo returns.
        if (!parent.exists() && !parent.mkdirs()) {
            FileSizeFormatter.reportFailure(Long.valueOf(4096L), target);
            result = false;
        } else {
            result = file.renameTo(target);
        }
        return result;
    }

    @Override
    public VFile getOriginal() {
        return file;
    }

    @Override
    public String getPath() {
        return path;
    }
}
