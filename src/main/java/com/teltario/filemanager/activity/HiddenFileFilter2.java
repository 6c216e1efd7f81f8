/*
 * Accepts every file while the file list's static show-hidden flag is set; otherwise only files
 * that are not hidden.
 */
package com.teltario.filemanager.activity;

import java.io.File;
import java.io.FileFilter;

final class HiddenFileFilter2 implements FileFilter {
    @Override
    public boolean accept(File file) {
        return FileListFragment.sShowHiddenFiles || !file.isHidden();
    }
}
