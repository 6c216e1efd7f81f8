package com.teltario.filemanager.functionaldirectory.recyclebin;

import com.teltario.filemanager.functionaldirectory.AbstractDirectoryEntry;
import com.teltario.filemanager.functionaldirectory.DirectoryEntry;
import com.teltario.filemanager.functionaldirectory.hiddenzone.HiddenZoneManager;
import com.teltario.filemanager.utility.VFile;

/** A file on its way into the recycle bin: its path is its place in the bin. */
public class RecycleBinEntry extends AbstractDirectoryEntry {

    /** A file of the storage whose top is uri. */
    public RecycleBinEntry(VFile file, String uri) {
        super(file);
        path = RecycleBinManager.getDirectory(uri).getPath() + "/"
                + RecycleBinManager.entryName(file.getAbsolutePath().substring(uri.length() + 1));
    }

    /** An item of the hidden zone, known there by uuid: it goes back into the hidden zone. */
    public RecycleBinEntry(VFile file, String uri, String uuid) {
        super(file);
        path = RecycleBinManager.getDirectory(uri).getPath() + "/"
                + RecycleBinManager.entryName(HiddenZoneManager.DIRECTORY + "/" + uuid);
    }

    /** Content of a folder on its way into the bin, kept under its own name inside it. */
    public RecycleBinEntry(VFile file, DirectoryEntry origin) {
        super(file, origin, file.getName());
    }
}
