package com.teltario.filemanager.functionaldirectory.hiddenzone;

import com.teltario.filemanager.adapter.DisplayItem;
import com.teltario.filemanager.functionaldirectory.AbstractDirectoryEntry;
import com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager;
import com.teltario.filemanager.specialdirectory.hiddenzone.HiddenZoneVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.File;

/**
 * A file on its way into the hidden zone (its path is its place there), or, as listed, a hidden
 * item (its path is its former one).
 */
public class HiddenZoneEntry extends AbstractDirectoryEntry implements DisplayItem {

    /** A file of the storage whose top is uri. */
    public HiddenZoneEntry(VFile file, String uri) {
        super(file);
        path = HiddenZoneManager.getDirectory(uri).getPath() + "/"
                + RecycleBinManager.encode(file.getAbsolutePath().substring(uri.length() + 1));
    }

    /** Content of a folder on its way in, under its own name inside it. */
    public HiddenZoneEntry(VFile file, HiddenZoneEntry origin) {
        super(file, origin, file.getName());
    }

    /** A hidden item, as listed. */
    HiddenZoneEntry(VFile hiddenFile) {
        super(hiddenFile);
        path = hiddenFile.getParentFile().getParent() + "/" + RecycleBinManager.decodeName(hiddenFile.getName());
    }

    @Override
    public String getName() {
        return new File(path).getName();
    }

    /** The hidden item under its shown name. */
    public VFile getFile() {
        return new HiddenZoneVFile(getOriginal(), getName());
    }
}
