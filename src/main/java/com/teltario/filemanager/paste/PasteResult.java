package com.teltario.filemanager.paste;

import com.teltario.filemanager.utility.VFile;

/**
 * Sent with a finished paste: the source files, whether they were copied (not moved), and the
 * folder they went to.
 */
public class PasteResult {
    public VFile[] files;
    public boolean isCopy;
    public String targetPath;
}
