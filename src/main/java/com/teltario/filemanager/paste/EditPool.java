package com.teltario.filemanager.paste;

import com.teltario.filemanager.utility.VFile;

import java.io.Serializable;

import actions.ShoppingCart;

/**
 * The files of one edit (copy, cut or compress), handed to the dialogs in a Bundle. The target
 * folder is the folder of the first file, where a compressed file is written.
 */
public class EditPool implements Serializable, ShoppingCart {
    private static final long serialVersionUID = 1L;

    private VFile[] files;
    private boolean needScan;
    private String zipName;

    public void setFiles(VFile[] files, boolean needScan) {
        this.files = files;
        this.needScan = needScan;
    }

    public VFile[] getFiles() {
        return files;
    }

    public int getFileCount() {
        return files == null ? 0 : files.length;
    }

    /** The files collected for a paste, as the contextual action bar's cart counts them. */
    public int getCount() {
        return getFileCount();
    }

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public VFile getTargetFolder() {
        return getFileCount() == 0 ? null : files[0].getParentVFile();
    }

    public void clear() {
        files = null;
        needScan = false;
        zipName = null;
    }
}
