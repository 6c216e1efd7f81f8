/*
 * Wraps a file shown in the hidden zone and marks it as special. A non-null display name replaces
 * the real name; a null name falls back to the name LocalVFile reports.
 */
package com.teltario.filemanager.specialdirectory.hiddenzone;

import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

public class HiddenZoneVFile extends LocalVFile {
    private final String displayName;
    private VFile baseFile;

    public HiddenZoneVFile(VFile vFile, String name) {
        super(vFile);
        baseFile = vFile;
        displayName = name;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public String getName() {
        return displayName == null ? super.getName() : displayName;
    }
}
