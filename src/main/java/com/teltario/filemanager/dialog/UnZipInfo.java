package com.teltario.filemanager.dialog;

import com.teltario.filemanager.utility.VFile;

import java.io.Serializable;

/**
 * What the extract dialogs (displayDialog 15 for a zip, 28 for a rar) are opened with: the archive,
 * the name of the folder it is extracted to (beside the archive), the size of its content, the
 * encoding of its entry names and the mode (0 preview, 1 extracting with progress).
 */
public class UnZipInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final VFile file;
    public final String folderName;
    public final long size;
    public final String encoding;
    public final int mode;

    public UnZipInfo(VFile file, String folderName, long size, String encoding, int mode) {
        this.file = file;
        this.folderName = folderName;
        this.size = size;
        this.encoding = encoding;
        this.mode = mode;
    }
}
