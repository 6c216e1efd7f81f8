/*
 * Accepts only directories when files are listed. The stored FolderSelection reference is kept but
 * never read by accept.
 */
package com.teltario.filemanager.dialog;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter{
    final FolderSelection folderSelection;
    DirectoryFilter(FolderSelection fileselection){
        this.folderSelection=fileselection;
    }
    @Override
    public boolean accept(File file){
        boolean flag = file.isDirectory();
        return flag;
    }
}
