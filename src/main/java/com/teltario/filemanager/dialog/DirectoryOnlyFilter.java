/*
 * A file filter that passes directories and rejects everything else. It holds a FolderSelection
 * reference that accept never uses.
 */
package com.teltario.filemanager.dialog;

import java.io.File;
import java.io.FileFilter;

class DirectoryOnlyFilter implements FileFilter{
    final FolderSelection folderSelection;

    DirectoryOnlyFilter(FolderSelection fileselection){
        this.folderSelection=fileselection;
    }
    @Override
    public boolean accept(File file){
        boolean flag = file.isDirectory();
        return flag;
    }
}
