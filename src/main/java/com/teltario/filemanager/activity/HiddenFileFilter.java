/*
 * Accepts every file when FileListFragment.sShowHiddenFiles is set; otherwise it rejects hidden
 * ones, such as a name starting with a dot on Android.
 */
package com.teltario.filemanager.activity;

import java.io.File;
import java.io.FileFilter;

class HiddenFileFilter implements FileFilter {

    final FileListFragment fragment;

    HiddenFileFilter(FileListFragment fragment){
        this.fragment = fragment;
    }

    public boolean accept(File pathname) {
        return FileListFragment.sShowHiddenFiles || !pathname.isHidden();
    }
}
