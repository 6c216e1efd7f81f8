package com.teltario.filemanager.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file of the file manager's lists: a java.io.File with the list state the screens keep on it
 * (checked in edit mode, share of its folder's size) and the kind of storage it stands on.
 * Kinds as the callers compare them: 0 local, 1 restricted, 3 remote, 5 a shared folder.
 */
public class VFile extends File {
    private boolean checked;
    private double sizePercentage;
    private Object attributes;

    public VFile(String path) {
        super(path);
    }

    public VFile(File file) {
        super(file == null ? "" : file.getPath());
    }

    public VFile(String parent, String child) {
        super(parent, child);
    }

    public VFile(File parent, String child) {
        super(parent, child);
    }

    public VFile(VFile file) {
        this((File) file);
        if (file != null) {
            checked = file.checked;
            attributes = file.attributes;
        }
    }

    public int getVFileType() {
        return 0;
    }

    public int getFileType() {
        return getVFileType();
    }

    /** The cloud storage type of a remote file (RemoteVFile); -1 for a local one. */
    public int getStorageType() {
        return -1;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public double getSizePercentage() {
        return sizePercentage;
    }

    public void setSizePercentage(double sizePercentage) {
        this.sizePercentage = sizePercentage;
    }

    public boolean isFolder() {
        return isDirectory();
    }

    /** The children as a list, empty where this is no readable folder. */
    public List<VFile> getChildren() {
        VFile[] children = listVFiles();
        return children == null ? new ArrayList<VFile>() : new ArrayList<VFile>(Arrays.asList(children));
    }

    /** The children as VFiles, or null where this is no readable folder, as File.listFiles. */
    public VFile[] listVFiles() {
        File[] files = listFiles();
        if (files == null) {
            return null;
        }
        VFile[] out = new VFile[files.length];
        for (int i = 0; i < files.length; i++) {
            out[i] = new LocalVFile(files[i]);
        }
        return out;
    }

    public boolean isDeletable() {
        return true;
    }

    /** A file of a special directory (recycle bin, hidden zone) rather than a plain one. */
    public boolean isSpecial() {
        return false;
    }

    public String getNameNoExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public boolean hasAttributes() {
        return attributes != null;
    }

    public Object getAttributes() {
        return attributes;
    }

    public void setAttributes(Object attributes) {
        this.attributes = attributes;
    }

    public String getDisplayName() {
        return getName();
    }

    public VFile getParentVFile() {
        String parent = getParent();
        return parent == null ? null : new LocalVFile(parent);
    }

    public VFile getParentFolder() {
        return getParentVFile();
    }

    public VFile getParentDir() {
        return getParentVFile();
    }
}
