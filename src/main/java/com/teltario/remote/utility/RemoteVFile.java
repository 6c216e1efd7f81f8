package com.teltario.remote.utility;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.filemanager.utility.VFile;

/**
 * A file or folder of a cloud storage as the file lists show it (VFile type 3). Besides its path
 * it keeps the storage it belongs to: the storage (account) name, the storage type, the storage
 * address (a device of a home cloud), the id that the cloud gives the file and its folder's id.
 */
public class RemoteVFile extends VFile implements Parcelable {

    public static final Parcelable.Creator CREATOR = new RemoteVFileCreator();

    private String storageName;
    private int storageType;
    private String storageAddress;
    private String fileID;
    private String parentFileID;
    private boolean directory;
    private long size;
    private long modified;

    public RemoteVFile(String path, String storageName, int storageType) {
        super(path);
        this.storageName = storageName;
        this.storageType = storageType;
    }

    /** Reads the fields in the order writeToParcel writes them. */
    RemoteVFile(Parcel in) {
        super(in.readString());
        storageName = in.readString();
        storageType = in.readInt();
        storageAddress = in.readString();
        fileID = in.readString();
        parentFileID = in.readString();
        directory = in.readInt() != 0;
        size = in.readLong();
        modified = in.readLong();
    }

    /** A file as the cloud service lists it: path is "/" + storage name + the cloud's path. */
    public RemoteVFile(String path, String storageName, int storageType, boolean directory, long size, long modified) {
        this(path, storageName, storageType);
        this.directory = directory;
        this.size = size;
        this.modified = modified;
    }

    /** The storage's top folder counts as a folder too. */
    @Override
    public boolean isDirectory() {
        return directory || getCloudPath().equals("/");
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public long lastModified() {
        return modified;
    }

    /**
     * Where the storage's files begin: "/" + its storage name, and for a home cloud's file (storage
     * type 106, its device's address set) the device's folder below that.
     */
    public String getRootPath() {
        String root = "/" + storageName;
        if (storageType == 106 && storageAddress != null && getPath().length() > root.length()) {
            int end = getPath().indexOf('/', root.length() + 1);
            return end < 0 ? getPath() : getPath().substring(0, end);
        }
        return root;
    }

    /** The path on the cloud: this file's path below its root path. */
    public String getCloudPath() {
        String path = getPath().substring(Math.min(getPath().length(), getRootPath().length()));
        return path.length() == 0 ? "/" : path;
    }

    @Override
    public int getVFileType() {
        return 3;
    }

    public String getStorageName() {
        return storageName;
    }

    public int getStorageType() {
        return storageType;
    }

    public String getStorageAddress() {
        return storageAddress;
    }

    public void setStorageAddress(String storageAddress) {
        this.storageAddress = storageAddress;
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public String getParentFileID() {
        return parentFileID;
    }

    public void setParentFileID(String parentFileID) {
        this.parentFileID = parentFileID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPath());
        dest.writeString(storageName);
        dest.writeInt(storageType);
        dest.writeString(storageAddress);
        dest.writeString(fileID);
        dest.writeString(parentFileID);
        dest.writeInt(directory ? 1 : 0);
        dest.writeLong(size);
        dest.writeLong(modified);
    }
}
