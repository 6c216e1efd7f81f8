package com.teltario.filemanager.utility;

import java.io.File;

/** A VFile on a local volume (internal storage, SD card, USB). */
public class LocalVFile extends VFile {

    public LocalVFile(String path) {
        super(path);
    }

    public LocalVFile(File file) {
        super(file);
    }

    public LocalVFile(String parent, String child) {
        super(parent, child);
    }

    public LocalVFile(File parent, String child) {
        super(parent, child);
    }

    public LocalVFile(VFile file) {
        super(file);
    }
}
