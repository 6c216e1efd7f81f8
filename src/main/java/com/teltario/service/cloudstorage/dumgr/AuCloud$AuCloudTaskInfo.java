package com.teltario.service.cloudstorage.dumgr;

/**
 * Per-file record for a transfer to or from the cloud service. It adds the parent path, a
 * directory flag and a temp path.
 */
final class AuCloud$AuCloudTaskInfo extends TaskInfo
  implements Cloneable
{
  final AuCloud cloud;
  String parentPath;
  boolean directory;
  String tempPath;

  public AuCloud$AuCloudTaskInfo(AuCloud cloud, int storageType, TaskGroup taskGroup)
  {
    super(storageType, cloud.getServiceId(), taskGroup);
    this.cloud = cloud;
    this.parentPath = null;
    this.directory = false;
    this.tempPath = null;
  }

  public String getParentPath()
  {
    return this.parentPath;
  }

  public void setParentPath(String parentPath)
  {
    this.parentPath = parentPath;
  }

  @Override
  protected Object clone()
  {
    // A new instance gets a new UUID first; taskId is copied over it below. startTime, status,
    // duration, running, retryCount, id handling and remote-only fields follow the constructor.
    // Referenced objects are shared with the original.
    AuCloud$AuCloudTaskInfo info = new AuCloud$AuCloudTaskInfo(this.cloud, getStorageType(), getTaskGroup());
    info.taskId = this.taskId;
    info.fileName = this.fileName;
    info.filePath = this.filePath;
    info.cacheDir = this.cacheDir;
    info.dstPath = this.dstPath;
    info.transferred = this.transferred;
    info.totalSize = this.totalSize;
    info.showNotification = this.showNotification;
    info.srcPath = this.srcPath;
    info.state = this.state;
    info.tag = this.tag;
    info.parentPath = this.parentPath;
    info.remotePath = this.remotePath;
    info.directory = this.directory;
    info.msgObj = this.msgObj;
    info.messenger = this.messenger;
    info.fileObj = this.fileObj;
    info.fileObjs = this.fileObjs;
    info.groupId = this.groupId;
    info.tempPath = this.tempPath;
    return info;
  }
}
