package com.teltario.filemanager.functionaldirectory.recyclebin;

import com.teltario.filemanager.functionaldirectory.AbstractDirectoryEntry;
import com.teltario.filemanager.utility.VFile;

/** An item of the recycle bin or the hidden zone on its way back: its path is its former one. */
public class OriginalPathEntry extends AbstractDirectoryEntry {

    /** A top item of the bin or the hidden zone on the storage whose top is uri. */
    public OriginalPathEntry(VFile file, String uri) {
        super(file);
        path = uri + "/" + RecycleBinManager.decodeName(file.getName());
    }

    /** Content of a folder going back, to the same name inside the folder's former path. */
    public OriginalPathEntry(VFile file, OriginalPathEntry origin) {
        super(file, origin, file.getName());
    }
}
