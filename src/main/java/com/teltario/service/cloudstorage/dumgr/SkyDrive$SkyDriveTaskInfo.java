package com.teltario.service.cloudstorage.dumgr;

/**
 * Task info for this backend, adding parentPath and fromCache. owner is the backend whose
 * getType() was passed to TaskInfo.
 */
final class SkyDrive$SkyDriveTaskInfo extends TaskInfo implements Cloneable {
  final SkyDrive owner;
  String parentPath = null;
  boolean fromCache = false;

  public String getParentPath() {
    return this.parentPath;
  }

  public void setParentPath(String paramString) {
    this.parentPath = paramString;
  }

  /**
   * Field-by-field copy used when pausing. retryCount and id are not copied, and msgObj,
   * messenger, fileObj and fileObjs are shared with the original.
   */
  @Override
  protected Object clone() {
    SkyDrive$SkyDriveTaskInfo localSkyDriveTaskInfo = new SkyDrive$SkyDriveTaskInfo(owner, getStorageType(), getTaskGroup());

    localSkyDriveTaskInfo.taskId = this.taskId;
    localSkyDriveTaskInfo.fileName = this.fileName;
    localSkyDriveTaskInfo.filePath = this.filePath;
    localSkyDriveTaskInfo.cacheDir = this.cacheDir;
    localSkyDriveTaskInfo.dstPath = this.dstPath;
    localSkyDriveTaskInfo.transferred = this.transferred;
    localSkyDriveTaskInfo.totalSize = this.totalSize;
    localSkyDriveTaskInfo.showNotification = this.showNotification;
    localSkyDriveTaskInfo.srcPath = this.srcPath;
    localSkyDriveTaskInfo.state = this.state;
    localSkyDriveTaskInfo.tag = this.tag;
    localSkyDriveTaskInfo.parentPath = this.parentPath;
    localSkyDriveTaskInfo.remotePath = this.remotePath;
    localSkyDriveTaskInfo.fromCache = this.fromCache;
    localSkyDriveTaskInfo.msgObj = this.msgObj;
    localSkyDriveTaskInfo.messenger = this.messenger;
    localSkyDriveTaskInfo.fileObj = this.fileObj;
    localSkyDriveTaskInfo.fileObjs = this.fileObjs;
    localSkyDriveTaskInfo.groupId = this.groupId;

    return localSkyDriveTaskInfo;
  }

  /**
   * paramInt is the storage type; executeTask sends 0 down the download path and 1 through
   * startDownloadClient.
   */
  public SkyDrive$SkyDriveTaskInfo(SkyDrive drive, int paramInt, TaskGroup paramTaskGroup)
  {
    super(paramInt, drive.getType(), paramTaskGroup);
    owner = drive;
  }
}
