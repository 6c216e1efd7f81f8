/*
 * Wraps a file held in the recycle bin and keeps the original file. It is marked as special, with
 * an optional display name and directory flag.
 */
package com.teltario.filemanager.specialdirectory.recyclebin;

import com.teltario.filemanager.adapter.DisplayItem;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

public class RecycleBinVFile extends LocalVFile implements DisplayItem {
    private VFile originalFile;
    private final String displayName;
    /**
     * A Boolean rather than a boolean, so that null can mean the type was not given.
     */
    private final Boolean directoryFlag;

    public RecycleBinVFile(VFile vFile, String name) {
        this(vFile, name, null);
    }

    public RecycleBinVFile(VFile originalFile, String name, Boolean isDirectory) {
        super(originalFile);
        this.originalFile = originalFile;
        displayName = name;
        directoryFlag = isDirectory;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    public VFile getOriginalFile() {
        return originalFile;
    }

    @Override
    public String getName() {
        return displayName == null ? super.getName() : displayName;
    }

    @Override
    public boolean isDirectory() {
        // A null flag defers to the check inherited from LocalVFile; a given flag wins even if the
        // file on disk says otherwise.
        return directoryFlag == null ? super.isDirectory() : directoryFlag;
    }

    @Override
    public boolean isFile() {
        // Defined as the negation of isDirectory, so the two always disagree, and the explicit
        // flag also drives isFile.
        return !isDirectory();
    }
}
