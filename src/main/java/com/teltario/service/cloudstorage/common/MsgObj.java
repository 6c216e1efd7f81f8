/*
 * Holds the whole state of one message in a MsgObj and its nested types, which are ordinary
 * mutable beans with getters and setters. A storage account travels as a StorageObj, files as
 * FileObj entries that may carry an ImageObj or AudioObj, and resumable transfers as
 * UnFinishTaskObj entries. Each type's writeToParcel writes its fields in one fixed order, and its
 * Parcel constructor reads them back in that same order. Nested objects go through writeParcelable
 * or writeTypedArray, so their CREATOR fields rebuild them on the receiving side. FileObj.copy and
 * FileObj.copyOf use that same round trip to make a separate entry.
 */
package com.teltario.service.cloudstorage.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One request or reply between the file manager and the cloud-storage service, carried in
 * Message.obj over a Messenger: the storage it concerns, the files it names and the state of the
 * job. Parcelable, so every field is written and read back in the same order.
 */
public class MsgObj implements Parcelable {
    /**
     * The account this message is about; the only field the one-argument constructor fills, and
     * the first value written to the parcel.
     */
    private StorageObj storageObj;
    /**
     * Several accounts at once, beside the single storageObj; sent as a typed array, so a null
     * array arrives as null and an empty one as empty.
     */
    private StorageObj[] storageObjs;
    /**
     * Null until setFileObjs or the first addFile; addFile replaces the array with a longer copy
     * instead of changing it in place.
     */
    private FileObj[] fileObjs;
    /**
     * Shared by two pairs of accessors: setFileObjPath and setDstFileObj write this same field, so
     * whichever runs last wins.
     */
    private FileObj fileObjPath;
    private FileObj fileObj;
    private String argument;
    private int errorCode;
    private int resultCode;
    private int pageNum;
    /**
     * Parceled as the int 1 or 0 and read back as "not zero", like every boolean field in these
     * classes.
     */
    private boolean endPage;
    private String msgId;
    /**
     * No setter in this class; it gets a value only through the Parcel constructor, otherwise it
     * stays 0.
     */
    private int netType;
    private String appName;
    private int appType;
    private String groupId;
    private String groupUuid;
    private String taskId;
    private int thumbnailType;
    private boolean showNotification;
    private int requestId;
    private String requestTag;
    private int retryCount;
    private String callerId;
    /**
     * Sent with writeBundle and read back with readBundle, so a null Bundle stays null on the
     * other side.
     */
    private Bundle extras;
    private String keyword;
    private String category;
    private String copyType;
    private String subPath;
    private boolean recursive;
    private boolean onlyWifi;
    /**
     * copySize and totalSize are doubles, so byte counts past the int range fit, and setProgress
     * sets the two together.
     */
    private double copySize;
    private double totalSize;
    /**
     * Written to the parcel after copySize and totalSize, but this class has no getter for it.
     */
    private double transferred;
    private int status;
    private String fileName;
    private int fileCount;
    private int currentFile;
    private String thumbSize;
    private String deviceFilter;
    private int filterType;
    private String destPath;
    private boolean retry;
    private String key;
    /**
     * The last value in the parcel, so any new field goes in front of it in writeToParcel and in
     * the Parcel constructor alike.
     */
    private UnFinishTaskObj[] unFinishTaskObjs;

    /**
     * Every other field keeps its Java default: null references, 0 numbers, false flags. Parceling
     * such a message writes those defaults, and they come back the same.
     */
    public MsgObj(StorageObj storageObj) {
        this.storageObj = storageObj;
    }
    /**
     * Reads each field in exactly the order writeToParcel writes it. A read moved, added or
     * dropped on one side only makes every later field read the bytes meant for another. Booleans
     * come back from ints, and any non-zero value counts as true.
     */
    public MsgObj(Parcel in) {
        // writeParcelable stores the class name ahead of the content, so the reader needs a class
        // loader that can find StorageObj; a null written there reads back as null.
        storageObj = in.readParcelable(StorageObj.class.getClassLoader());
        // Typed arrays carry no class name, so the matching CREATOR is passed in directly; a null
        // array comes back null, and null elements come back as null entries.
        storageObjs = in.createTypedArray(StorageObj.CREATOR);
        fileObjs = in.createTypedArray(FileObj.CREATOR);
        // fileObjPath and fileObj are read in the same order they are written: the path first,
        // then the single file.
        fileObjPath = in.readParcelable(FileObj.class.getClassLoader());
        fileObj = in.readParcelable(FileObj.class.getClassLoader());
        argument = in.readString();
        errorCode = in.readInt();
        resultCode = in.readInt();
        pageNum = in.readInt();
        // Written as 1 or 0; any non-zero int reads as true.
        endPage = in.readInt() != 0;
        msgId = in.readString();
        netType = in.readInt();
        appName = in.readString();
        appType = in.readInt();
        groupId = in.readString();
        groupUuid = in.readString();
        taskId = in.readString();
        thumbnailType = in.readInt();
        showNotification = in.readInt() != 0;
        requestId = in.readInt();
        requestTag = in.readString();
        retryCount = in.readInt();
        callerId = in.readString();
        // The Bundle keeps this class loader, so any Parcelable values inside it can be rebuilt
        // when the Bundle is later opened.
        extras = in.readBundle(getClass().getClassLoader());
        keyword = in.readString();
        category = in.readString();
        copyType = in.readString();
        subPath = in.readString();
        recursive = in.readInt() != 0;
        onlyWifi = in.readInt() != 0;
        // copySize, totalSize and transferred are three doubles in a row, matched by three
        // writeDouble calls in the same order.
        copySize = in.readDouble();
        totalSize = in.readDouble();
        transferred = in.readDouble();
        status = in.readInt();
        fileName = in.readString();
        fileCount = in.readInt();
        currentFile = in.readInt();
        thumbSize = in.readString();
        deviceFilter = in.readString();
        filterType = in.readInt();
        destPath = in.readString();
        retry = in.readInt() != 0;
        key = in.readString();
        // The last read; it pairs with the final writeTypedArray in writeToParcel.
        unFinishTaskObjs = in.createTypedArray(UnFinishTaskObj.CREATOR);
    }

    public StorageObj getStorageObj() {
        return storageObj;
    }
    public void setStorageObj(StorageObj storageObj) {
        this.storageObj = storageObj;
    }
    public StorageObj[] getStorageObjs() {
        return storageObjs;
    }
    public void setStorageObjs(StorageObj[] storageObjs) {
        this.storageObjs = storageObjs;
    }
    public FileObj[] getFileObjs() {
        return fileObjs;
    }
    public void setFileObjs(FileObj[] fileObjs) {
        this.fileObjs = fileObjs;
    }
    public FileObj getFileObjPath() {
        return fileObjPath;
    }
    public void setFileObjPath(FileObj fileObjPath) {
        this.fileObjPath = fileObjPath;
    }
    public FileObj getFileObj() {
        return fileObj;
    }
    public void setFileObj(FileObj fileObj) {
        this.fileObj = fileObj;
    }
    // The path a request acts on, under the name the copy and transfer requests use.
    public FileObj getDstFileObj() {
        return fileObjPath;
    }
    /**
     * Writes fileObjPath, the same field that setFileObjPath sets, so a destination set here also
     * shows through getFileObjPath.
     */
    public void setDstFileObj(FileObj dstFileObj) {
        this.fileObjPath = dstFileObj;
    }
    public String getArgument() {
        return argument;
    }
    public void setArgument(String argument) {
        this.argument = argument;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    public int getResultCode() {
        return resultCode;
    }
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
    public int getPageNum() {
        return pageNum;
    }
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
    public boolean isEndPage() {
        return endPage;
    }
    public void setEndPage(boolean endPage) {
        this.endPage = endPage;
    }
    public String getMsgId() {
        return msgId;
    }
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
    /**
     * netType has no setter here, so it is 0 unless the message came through the Parcel
     * constructor.
     */
    public int getNetType() {
        return netType;
    }
    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    /**
     * Like netType, appType is filled only by the Parcel constructor in this class.
     */
    public int getAppType() {
        return appType;
    }
    public String getGroupId() {
        return groupId;
    }
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    public void setGroupUuid(String groupUuid) {
        this.groupUuid = groupUuid;
    }
    public String getTaskId() {
        return taskId;
    }
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
    /**
     * thumbnailType is filled only from a parcel; a message built with the StorageObj constructor
     * returns 0.
     */
    public int getThumbnailType() {
        return thumbnailType;
    }
    public boolean isShowNotification() {
        return showNotification;
    }
    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }
    public int getRequestId() {
        return requestId;
    }
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
    public String getRequestTag() {
        return requestTag;
    }
    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }
    /**
     * retryCount has no setter here; it is 0 unless read from a parcel.
     */
    public int getRetryCount() {
        return retryCount;
    }
    public String getCallerId() {
        return callerId;
    }
    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }
    public Bundle getExtras() {
        return extras;
    }
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
    public String getKeyword() {
        return keyword;
    }
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public String getCopyType() {
        return copyType;
    }
    public void setCopyType(String copyType) {
        this.copyType = copyType;
    }
    public String getSubPath() {
        return subPath;
    }
    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }
    public boolean isRecursive() {
        return recursive;
    }
    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }
    /**
     * onlyWifi on the message is a separate field from StorageObj.onlyWifi; the two are parceled
     * on their own and one does not set the other.
     */
    public boolean isOnlyWifi() {
        return onlyWifi;
    }
    public double getCopySize() {
        return copySize;
    }
    public double getTotalSize() {
        return totalSize;
    }
    public void setTransferred(double transferred) {
        this.transferred = transferred;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }
    public void setCurrentFile(int currentFile) {
        this.currentFile = currentFile;
    }
    /**
     * thumbSize is filled only from a parcel; it is null otherwise.
     */
    public String getThumbSize() {
        return thumbSize;
    }
    public void setDeviceFilter(String deviceFilter) {
        this.deviceFilter = deviceFilter;
    }
    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }
    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }
    public void setRetry(boolean retry) {
        this.retry = retry;
    }
    /**
     * key is filled only from a parcel; a message built locally returns null.
     */
    public String getKey() {
        return key;
    }
    /** Copied and total amounts of a transfer in progress. */
    public void setProgress(double copySize, double totalSize) {
        this.copySize = copySize;
        this.totalSize = totalSize;
    }
    public void setTotalSize(double totalSize) {
        this.totalSize = totalSize;
    }
    /** Appends one entry to the file list. */
    public void addFile(FileObj file) {
        FileObj[] files = fileObjs == null ? new FileObj[1] : Arrays.copyOf(fileObjs, fileObjs.length + 1);
        files[files.length - 1] = file;
        fileObjs = files;
    }
    public FileObj getFirstFile() {
        // Returns null both when there is no array and when the array is empty, so callers need
        // only one null check; otherwise it is the element at index 0.
        return fileObjs == null || fileObjs.length == 0 ? null : fileObjs[0];
    }
    public void setUnFinishTaskObjs(UnFinishTaskObj[] unFinishTaskObjs) {
        this.unFinishTaskObjs = unFinishTaskObjs;
    }
    /**
     * Android finds this static field by name when it rebuilds a MsgObj from a parcel, for example
     * when it reads Message.obj.
     */
    public static final Creator<MsgObj> CREATOR = new MsgObjCreator();
    @Override
    public int describeContents() {
        // Returns 0, so this object declares no special contents to the parcel.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(storageObj, flags);
        // writeTypedArray writes the length and then each element without a class name; the reader
        // gets the element type from the CREATOR passed to createTypedArray.
        dest.writeTypedArray(storageObjs, flags);
        dest.writeTypedArray(fileObjs, flags);
        dest.writeParcelable(fileObjPath, flags);
        dest.writeParcelable(fileObj, flags);
        dest.writeString(argument);
        dest.writeInt(errorCode);
        dest.writeInt(resultCode);
        dest.writeInt(pageNum);
        // Booleans go out as 1 or 0 because they are written with writeInt.
        dest.writeInt(endPage ? 1 : 0);
        dest.writeString(msgId);
        dest.writeInt(netType);
        dest.writeString(appName);
        dest.writeInt(appType);
        dest.writeString(groupId);
        dest.writeString(groupUuid);
        dest.writeString(taskId);
        dest.writeInt(thumbnailType);
        dest.writeInt(showNotification ? 1 : 0);
        dest.writeInt(requestId);
        dest.writeString(requestTag);
        dest.writeInt(retryCount);
        dest.writeString(callerId);
        // writeBundle handles a null Bundle, and readBundle then returns null.
        dest.writeBundle(extras);
        dest.writeString(keyword);
        dest.writeString(category);
        dest.writeString(copyType);
        dest.writeString(subPath);
        dest.writeInt(recursive ? 1 : 0);
        dest.writeInt(onlyWifi ? 1 : 0);
        dest.writeDouble(copySize);
        dest.writeDouble(totalSize);
        dest.writeDouble(transferred);
        dest.writeInt(status);
        dest.writeString(fileName);
        dest.writeInt(fileCount);
        dest.writeInt(currentFile);
        dest.writeString(thumbSize);
        dest.writeString(deviceFilter);
        dest.writeInt(filterType);
        dest.writeString(destPath);
        dest.writeInt(retry ? 1 : 0);
        dest.writeString(key);
        // The final write, matching the last read of the Parcel constructor.
        dest.writeTypedArray(unFinishTaskObjs, flags);
    }

    /** One cloud storage account: type, names, token and quota. */
    public static class StorageObj implements Parcelable {
        private int storageType;
        private String storageName;
        private String accountName;
        /**
         * Held as Object and sent with writeValue, so only types writeValue can marshal go
         * through; writing any other type throws at parcel time.
         */
        private Object authToken;
        private String deviceId;
        private String deviceName;
        private int state;
        private int taskType;
        private String remotePath;
        private String rootPath;
        private Uri uri;
        private boolean onlyWifi;
        private String secretKey;
        private int connectionCount;
        private int deviceCount;
        private boolean tokenInvalidate;
        /**
         * The quotas are longs, so byte counts past the int range fit; they are written and read
         * with writeLong and readLong.
         */
        private long totalQuota;
        private long usedQuota;

        /**
         * Only the type, account name and token are set; the names, paths, counts and quotas keep
         * Java defaults until their setters run or a parcel fills them.
         */
        public StorageObj(int storageType, String accountName, Object authToken) {
            this.storageType = storageType;
            this.accountName = accountName;
            this.authToken = authToken;
        }
        /**
         * Runs the three-argument constructor first, then adds the device id; the other fields
         * stay at their defaults.
         */
        public StorageObj(int storageType, String accountName, Object authToken, String deviceId) {
            this(storageType, accountName, authToken);
            this.deviceId = deviceId;
        }
        /**
         * Mirrors writeToParcel of StorageObj field for field; a change on one side needs the same
         * change on the other.
         */
        public StorageObj(Parcel in) {
            storageType = in.readInt();
            storageName = in.readString();
            accountName = in.readString();
            // readValue reads the type tag that writeValue wrote ahead of the value, and it uses
            // this class loader for any Parcelable or Serializable value.
            authToken = in.readValue(getClass().getClassLoader());
            deviceId = in.readString();
            deviceName = in.readString();
            state = in.readInt();
            taskType = in.readInt();
            remotePath = in.readString();
            rootPath = in.readString();
            // The Uri goes through writeParcelable, so a null uri is written as null and read back
            // as null.
            uri = in.readParcelable(Uri.class.getClassLoader());
            // 1 or 0 on the wire; any non-zero value reads as true.
            onlyWifi = in.readInt() != 0;
            secretKey = in.readString();
            connectionCount = in.readInt();
            deviceCount = in.readInt();
            tokenInvalidate = in.readInt() != 0;
            totalQuota = in.readLong();
            usedQuota = in.readLong();
        }

        public int getStorageType() {
            return storageType;
        }
        public String getStorageName() {
            return storageName;
        }
        public void setStorageName(String storageName) {
            this.storageName = storageName;
        }
        public String getAccountName() {
            return accountName;
        }
        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }
        public Object getAuthToken() {
            return authToken;
        }
        public void setAuthToken(Object authToken) {
            this.authToken = authToken;
        }
        public String getDeviceId() {
            return deviceId;
        }
        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
        public String getDeviceName() {
            return deviceName;
        }
        public void setState(int state) {
            this.state = state;
        }
        public int getTaskType() {
            return taskType;
        }
        public String getRemotePath() {
            return remotePath;
        }
        public void setRootPath(String rootPath) {
            this.rootPath = rootPath;
        }
        public Uri getUri() {
            return uri;
        }
        public boolean isOnlyWifi() {
            return onlyWifi;
        }
        public String getSecretKey() {
            return secretKey;
        }
        public void setConnectionCount(int connectionCount) {
            this.connectionCount = connectionCount;
        }
        public void setDeviceCount(int deviceCount) {
            this.deviceCount = deviceCount;
        }
        public void setTokenInvalidate(boolean tokenInvalidate) {
            this.tokenInvalidate = tokenInvalidate;
        }
        public void setTotalQuota(long totalQuota) {
            this.totalQuota = totalQuota;
        }
        public void setUsedQuota(long usedQuota) {
            this.usedQuota = usedQuota;
        }
        public static final Creator<StorageObj> CREATOR = new StorageObjCreator();
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(storageType);
            dest.writeString(storageName);
            dest.writeString(accountName);
            // writeValue writes a type tag with the value, which is what lets an Object field be
            // parceled at all.
            dest.writeValue(authToken);
            dest.writeString(deviceId);
            dest.writeString(deviceName);
            dest.writeInt(state);
            dest.writeInt(taskType);
            dest.writeString(remotePath);
            dest.writeString(rootPath);
            dest.writeParcelable(uri, flags);
            dest.writeInt(onlyWifi ? 1 : 0);
            dest.writeString(secretKey);
            dest.writeInt(connectionCount);
            dest.writeInt(deviceCount);
            // tokenInvalidate goes out as 1 or 0, like the other boolean fields.
            dest.writeInt(tokenInvalidate ? 1 : 0);
            // totalQuota and usedQuota are the last two values of StorageObj, written in the same
            // order the Parcel constructor reads them.
            dest.writeLong(totalQuota);
            dest.writeLong(usedQuota);
        }
    }

    /** One file or folder of a storage. */
    public static class FileObj implements Parcelable {
        private String fileName;
        private String parentPath;
        private boolean isDirectory;
        /**
         * The size is a double, so large files fit and getFileSize returns it unchanged.
         */
        private double fileSize;
        private long lastModified;
        private String permission;
        private boolean checked;
        /**
         * When set, getFullPath returns it as is and does not build the path from parentPath and
         * fileName.
         */
        private String fullPath;
        private String fileId;
        private String parentId;
        private String parentName;
        private String cloudId;
        private long createTime;
        private long parentCreateTime;
        private long parentLastModifyTime;
        private long parentSize;
        private String sourceUri;
        private String thumbnailUri;
        private long expireTime;
        /**
         * The bitmap is parceled with the entry, so copy, copyOf and every message that holds this
         * entry carry it too.
         */
        private Bitmap thumbnail;
        private String mimeType;
        private String mimeTypeDetail;
        private String md5;
        private String eTag;
        private String coverId;
        private String albumId;
        private String albumName;
        private String albumUrl;
        private long captureDate;
        private boolean hasThumbnail;
        /**
         * Written with writeParcelable, so it can be null, and it is rebuilt through
         * ImageObj.CREATOR on the reading side.
         */
        private ImageObj imageObj;
        private AudioObj audioObj;
        private boolean hasNextPage;
        private long lastAccessedTime;
        private String description;
        private boolean hasDescription;
        private String exportLink;
        private boolean hasExportLink;
        private String extraInfo;
        private String owner;

        /**
         * Sets the seven basic attributes; ids, times, links, media data and fullPath stay null or
         * 0 until set.
         */
        public FileObj(String fileName, String parentPath, boolean isDirectory, double fileSize,
                long lastModified, String permission, boolean checked) {
            this.fileName = fileName;
            this.parentPath = parentPath;
            this.isDirectory = isDirectory;
            this.fileSize = fileSize;
            this.lastModified = lastModified;
            this.permission = permission;
            this.checked = checked;
        }
        /** A separate copy of src, field for field, through its parcel form. */
        public static FileObj copy(FileObj src) {
            Parcel parcel = Parcel.obtain();
            try {
                src.writeToParcel(parcel, 0);
                // After writing, the position sits at the end of the data; without this rewind the
                // constructor would read from the end instead of from the first field.
                parcel.setDataPosition(0);
                return new FileObj(parcel);
            } finally {
                parcel.recycle();
            }
        }
        /**
         * Reads the fields in the order FileObj.writeToParcel writes them; booleans come back from
         * ints, and the bitmap and media objects from writeParcelable.
         */
        public FileObj(Parcel in) {
            fileName = in.readString();
            parentPath = in.readString();
            isDirectory = in.readInt() != 0;
            fileSize = in.readDouble();
            lastModified = in.readLong();
            permission = in.readString();
            checked = in.readInt() != 0;
            fullPath = in.readString();
            fileId = in.readString();
            parentId = in.readString();
            parentName = in.readString();
            cloudId = in.readString();
            createTime = in.readLong();
            parentCreateTime = in.readLong();
            parentLastModifyTime = in.readLong();
            parentSize = in.readLong();
            sourceUri = in.readString();
            thumbnailUri = in.readString();
            expireTime = in.readLong();
            // The bitmap was written with writeParcelable, so a null thumbnail comes back as null.
            thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
            mimeType = in.readString();
            mimeTypeDetail = in.readString();
            md5 = in.readString();
            eTag = in.readString();
            coverId = in.readString();
            albumId = in.readString();
            albumName = in.readString();
            albumUrl = in.readString();
            captureDate = in.readLong();
            hasThumbnail = in.readInt() != 0;
            // imageObj and audioObj are read in the same order they are written, each through its
            // own class loader.
            imageObj = in.readParcelable(ImageObj.class.getClassLoader());
            audioObj = in.readParcelable(AudioObj.class.getClassLoader());
            hasNextPage = in.readInt() != 0;
            lastAccessedTime = in.readLong();
            description = in.readString();
            hasDescription = in.readInt() != 0;
            exportLink = in.readString();
            hasExportLink = in.readInt() != 0;
            extraInfo = in.readString();
            owner = in.readString();
        }

        public String getFileName() {
            return fileName;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public String getParentPath() {
            return parentPath;
        }
        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }
        public void setIsDirectory(boolean isDirectory) {
            this.isDirectory = isDirectory;
        }
        public double getFileSize() {
            return fileSize;
        }
        public void setFileSize(double fileSize) {
            this.fileSize = fileSize;
        }
        public long getLastModified() {
            return lastModified;
        }
        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }
        public String getPermission() {
            return permission;
        }
        public boolean isChecked() {
            return checked;
        }
        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }
        public String getFileId() {
            return fileId;
        }
        public void setFileId(String fileId) {
            this.fileId = fileId;
        }
        public String getParentId() {
            return parentId;
        }
        public void setParentId(String parentId) {
            this.parentId = parentId;
        }
        public String getParentName() {
            return parentName;
        }
        public void setParentName(String parentName) {
            this.parentName = parentName;
        }
        public String getCloudId() {
            return cloudId;
        }
        public void setCloudId(String cloudId) {
            this.cloudId = cloudId;
        }
        public long getCreateTime() {
            return createTime;
        }
        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }
        public long getParentCreateTime() {
            return parentCreateTime;
        }
        public void setParentCreateTime(long parentCreateTime) {
            this.parentCreateTime = parentCreateTime;
        }
        public long getParentLastModifyTime() {
            return parentLastModifyTime;
        }
        public void setParentLastModifyTime(long parentLastModifyTime) {
            this.parentLastModifyTime = parentLastModifyTime;
        }
        public void setParentSize(long parentSize) {
            this.parentSize = parentSize;
        }
        public String getSourceUri() {
            return sourceUri;
        }
        public void setSourceUri(String sourceUri) {
            this.sourceUri = sourceUri;
        }
        public String getThumbnailUri() {
            return thumbnailUri;
        }
        public void setThumbnailUri(String thumbnailUri) {
            this.thumbnailUri = thumbnailUri;
        }
        public long getExpireTime() {
            return expireTime;
        }
        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }
        public Bitmap getThumbnail() {
            return thumbnail;
        }
        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }
        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
        public void setMimeTypeDetail(String mimeTypeDetail) {
            this.mimeTypeDetail = mimeTypeDetail;
        }
        public void setMd5(String md5) {
            this.md5 = md5;
        }
        public void setETag(String eTag) {
            this.eTag = eTag;
        }
        public String getCoverId() {
            return coverId;
        }
        public void setCoverId(String coverId) {
            this.coverId = coverId;
        }
        public void setAlbumId(String albumId) {
            this.albumId = albumId;
        }
        public void setAlbumName(String albumName) {
            this.albumName = albumName;
        }
        public void setAlbumUrl(String albumUrl) {
            this.albumUrl = albumUrl;
        }
        public void setCaptureDate(long captureDate) {
            this.captureDate = captureDate;
        }
        public void setHasThumbnail(boolean hasThumbnail) {
            this.hasThumbnail = hasThumbnail;
        }
        public ImageObj getImageObj() {
            return imageObj;
        }
        public void setImageObj(ImageObj imageObj) {
            this.imageObj = imageObj;
        }
        public void setAudioObj(AudioObj audioObj) {
            this.audioObj = audioObj;
        }
        public void setHasNextPage(boolean hasNextPage) {
            this.hasNextPage = hasNextPage;
        }
        public void setLastAccessedTime(long lastAccessedTime) {
            this.lastAccessedTime = lastAccessedTime;
        }
        public void setDescription(String description) {
            this.description = description;
        }
        public void setHasDescription(boolean hasDescription) {
            this.hasDescription = hasDescription;
        }
        public void setExportLink(String exportLink) {
            this.exportLink = exportLink;
        }
        public void setHasExportLink(boolean hasExportLink) {
            this.hasExportLink = hasExportLink;
        }
        public void setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
        }
        public void setOwner(String owner) {
            this.owner = owner;
        }
        public boolean hasNextPage() {
            return hasNextPage;
        }
        /** The path set for this entry, else the parent path joined with the name. */
        public String getFullPath() {
            if (fullPath != null) {
                return fullPath;
            }
            // With no parent path, null or empty, the name alone is the path: "" and "a.jpg" give
            // "a.jpg".
            if (parentPath == null || parentPath.length() == 0) {
                return fileName;
            }
            // Adds a slash only when parentPath does not already end in one, so the join never
            // doubles the slash.
            return parentPath.endsWith("/") ? parentPath + fileName : parentPath + "/" + fileName;
        }
        public boolean getIsDirectory() {
            return isDirectory;
        }
        /**
         * The same parcel round trip as copy, with the same result for a given entry; the Parcel
         * is recycled in finally here too.
         */
        public static FileObj copyOf(FileObj other) {
            Parcel parcel = Parcel.obtain();
            try {
                other.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                return new FileObj(parcel);
            } finally {
                parcel.recycle();
            }
        }
        /**
         * Rebuilds a FileObj when it arrives through writeParcelable or writeTypedArray, for
         * example inside MsgObj.fileObjs.
         */
        public static final Creator<FileObj> CREATOR = new FileObjCreator();
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The read order of the Parcel constructor follows this list; copy and copyOf also
            // depend on the two matching.
            dest.writeString(fileName);
            dest.writeString(parentPath);
            dest.writeInt(isDirectory ? 1 : 0);
            dest.writeDouble(fileSize);
            dest.writeLong(lastModified);
            dest.writeString(permission);
            dest.writeInt(checked ? 1 : 0);
            dest.writeString(fullPath);
            dest.writeString(fileId);
            dest.writeString(parentId);
            dest.writeString(parentName);
            dest.writeString(cloudId);
            dest.writeLong(createTime);
            dest.writeLong(parentCreateTime);
            dest.writeLong(parentLastModifyTime);
            dest.writeLong(parentSize);
            dest.writeString(sourceUri);
            dest.writeString(thumbnailUri);
            dest.writeLong(expireTime);
            // The bitmap goes out with writeParcelable, between expireTime and mimeType, matching
            // the read order.
            dest.writeParcelable(thumbnail, flags);
            dest.writeString(mimeType);
            dest.writeString(mimeTypeDetail);
            dest.writeString(md5);
            dest.writeString(eTag);
            dest.writeString(coverId);
            dest.writeString(albumId);
            dest.writeString(albumName);
            dest.writeString(albumUrl);
            dest.writeLong(captureDate);
            dest.writeInt(hasThumbnail ? 1 : 0);
            // imageObj and then audioObj, each written with its class name so the reader can find
            // its CREATOR.
            dest.writeParcelable(imageObj, flags);
            dest.writeParcelable(audioObj, flags);
            dest.writeInt(hasNextPage ? 1 : 0);
            dest.writeLong(lastAccessedTime);
            dest.writeString(description);
            dest.writeInt(hasDescription ? 1 : 0);
            dest.writeString(exportLink);
            dest.writeInt(hasExportLink ? 1 : 0);
            dest.writeString(extraInfo);
            dest.writeString(owner);
        }
    }

    /** A transfer that had not finished, to be resumed. */
    public static class UnFinishTaskObj implements Parcelable {
        private int id;
        private String taskId;
        private String msgId;
        private int taskType;
        private int status;
        private int storageType;
        private String appName;
        private String fileName;
        private String srcPath;
        private String dstPath;
        /**
         * fileSize and progress are longs here, while MsgObj keeps its transfer amounts as
         * doubles.
         */
        private long fileSize;
        private long progress;
        private int netType;
        private int retryCount;
        private String tag;
        private int errorCode;
        private String errorMessage;

        /**
         * Leaves every field at its Java default; the setters fill in the task.
         */
        public UnFinishTaskObj() {
        }
        /**
         * Reads in the order UnFinishTaskObj.writeToParcel writes; both lists need to change
         * together.
         */
        public UnFinishTaskObj(Parcel in) {
            id = in.readInt();
            taskId = in.readString();
            msgId = in.readString();
            taskType = in.readInt();
            status = in.readInt();
            storageType = in.readInt();
            appName = in.readString();
            fileName = in.readString();
            srcPath = in.readString();
            dstPath = in.readString();
            fileSize = in.readLong();
            progress = in.readLong();
            netType = in.readInt();
            retryCount = in.readInt();
            tag = in.readString();
            errorCode = in.readInt();
            errorMessage = in.readString();
        }

        public void setId(int id) {
            this.id = id;
        }
        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }
        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }
        public void setTaskType(int taskType) {
            this.taskType = taskType;
        }
        public void setStatus(int status) {
            this.status = status;
        }
        public void setStorageType(int storageType) {
            this.storageType = storageType;
        }
        public void setAppName(String appName) {
            this.appName = appName;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public void setSrcPath(String srcPath) {
            this.srcPath = srcPath;
        }
        public void setDstPath(String dstPath) {
            this.dstPath = dstPath;
        }
        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }
        public void setProgress(long progress) {
            this.progress = progress;
        }
        public void setNetType(int netType) {
            this.netType = netType;
        }
        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }
        public void setTag(String tag) {
            this.tag = tag;
        }
        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }
        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
        /**
         * Used by createTypedArray when MsgObj reads unFinishTaskObjs from a parcel.
         */
        public static final Creator<UnFinishTaskObj> CREATOR = new UnFinishTaskObjCreator();
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Seventeen values in a fixed order, from id to errorMessage, matching the Parcel
            // constructor.
            dest.writeInt(id);
            dest.writeString(taskId);
            dest.writeString(msgId);
            dest.writeInt(taskType);
            dest.writeInt(status);
            dest.writeInt(storageType);
            dest.writeString(appName);
            dest.writeString(fileName);
            dest.writeString(srcPath);
            dest.writeString(dstPath);
            dest.writeLong(fileSize);
            dest.writeLong(progress);
            dest.writeInt(netType);
            dest.writeInt(retryCount);
            dest.writeString(tag);
            dest.writeInt(errorCode);
            dest.writeString(errorMessage);
        }
    }

    /** Tags of an audio file. */
    public static class AudioObj implements Parcelable {
        private String title;
        private String album;
        private String artist;
        private long duration;

        public AudioObj(String title, String album, String artist, long duration) {
            this.title = title;
            this.album = album;
            this.artist = artist;
            this.duration = duration;
        }
        /**
         * title, album and artist as strings, then duration as a long, in the order writeToParcel
         * writes them.
         */
        public AudioObj(Parcel in) {
            title = in.readString();
            album = in.readString();
            artist = in.readString();
            duration = in.readLong();
        }

        public String getTitle() {
            return title;
        }
        public String getAlbum() {
            return album;
        }
        public String getArtist() {
            return artist;
        }
        public long getDuration() {
            return duration;
        }
        public static final Creator<AudioObj> CREATOR = new AudioObjCreator();
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order matches the Parcel constructor of AudioObj.
            dest.writeString(title);
            dest.writeString(album);
            dest.writeString(artist);
            dest.writeLong(duration);
        }
    }

    /** Size, place and camera of an image. */
    public static class ImageObj implements Parcelable {
        private int width;
        private int height;
        /**
         * The coordinates are doubles that stay 0.0 until their setters run.
         */
        private double latitude;
        private double longitude;
        private double altitude;
        private String cameraMake;
        private String cameraModel;
        private String orientation;
        private String description;
        private String source;
        private long fileSize;

        /**
         * Only the two dimensions are set; the coordinates are 0.0, the camera and text fields are
         * null, and fileSize is 0.
         */
        public ImageObj(int width, int height) {
            this.width = width;
            this.height = height;
        }
        /**
         * Reads in the order ImageObj.writeToParcel writes: two ints, three doubles, five strings,
         * one long.
         */
        public ImageObj(Parcel in) {
            width = in.readInt();
            height = in.readInt();
            latitude = in.readDouble();
            longitude = in.readDouble();
            altitude = in.readDouble();
            cameraMake = in.readString();
            cameraModel = in.readString();
            orientation = in.readString();
            description = in.readString();
            source = in.readString();
            fileSize = in.readLong();
        }

        public int getWidth() {
            return width;
        }
        public void setWidth(int width) {
            this.width = width;
        }
        public int getHeight() {
            return height;
        }
        public void setHeight(int height) {
            this.height = height;
        }
        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }
        public double getLongitude() {
            return longitude;
        }
        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
        public double getAltitude() {
            return altitude;
        }
        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }
        public String getCameraMake() {
            return cameraMake;
        }
        public void setCameraMake(String cameraMake) {
            this.cameraMake = cameraMake;
        }
        public String getCameraModel() {
            return cameraModel;
        }
        public void setCameraModel(String cameraModel) {
            this.cameraModel = cameraModel;
        }
        public String getOrientation() {
            return orientation;
        }
        public void setOrientation(String orientation) {
            this.orientation = orientation;
        }
        public void setDescription(String description) {
            this.description = description;
        }
        public void setSource(String source) {
            this.source = source;
        }
        /**
         * fileSize has no setter in ImageObj, so it is 0 unless the object came from a parcel.
         */
        public long getFileSize() {
            return fileSize;
        }
        public static final Creator<ImageObj> CREATOR = new ImageObjCreator();
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order matches the Parcel constructor of ImageObj field for field.
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
            dest.writeDouble(altitude);
            dest.writeString(cameraMake);
            dest.writeString(cameraModel);
            dest.writeString(orientation);
            dest.writeString(description);
            dest.writeString(source);
            dest.writeLong(fileSize);
        }
    }
}
