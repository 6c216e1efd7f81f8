package com.teltario.service.cloudstorage.dumgr;

/**
 * Drive task info. parentPath links a child to its folder in updateDirectory. uploadUrl is stored
 * alongside progress. fromCache marks a copy served from the local cache.
 */
final class GoogleDrive$GoogleDriveTaskInfo extends TaskInfo implements Cloneable {
    final GoogleDrive drive;
    String parentPath = null;
    boolean fromCache = false;
    String uploadUrl = null;

    public String getParentPath() {
        return this.parentPath;
    }

    public void setParentPath(String aParentPath) {
        this.parentPath = aParentPath;
    }

    public GoogleDrive$GoogleDriveTaskInfo(GoogleDrive aDrive, int aTaskType, CloudTaskBase group) {
        super(aTaskType, aDrive.getServiceType(), group);
        this.drive = aDrive;
    }

    /**
     * Copies fields one by one instead of calling super.clone(). A new field must be added here,
     * or a pause loses it. errorCode is not copied and starts at its default.
     */
    @Override
    protected Object clone() {
        GoogleDrive$GoogleDriveTaskInfo task = new GoogleDrive$GoogleDriveTaskInfo(this.drive, getTaskType(), getTaskGroup());
        task.taskId = this.taskId;
        task.fileName = this.fileName;
        task.srcPath = this.srcPath;
        task.tmpPath = this.tmpPath;
        task.dstPath = this.dstPath;
        task.progress = this.progress;
        task.fileSize = this.fileSize;
        task.directory = this.directory;
        task.remoteFileId = this.remoteFileId;
        task.status = this.status;
        task.errorMessage = this.errorMessage;
        task.parentPath = this.parentPath;
        task.fileId = this.fileId;
        task.fromCache = this.fromCache;
        task.modifiedTime = this.modifiedTime;
        task.extraData = this.extraData;
        task.startTime = this.startTime;
        task.endTime = this.endTime;
        task.msgId = this.msgId;
        task.uploadUrl = this.uploadUrl;
        return task;
    }
}
