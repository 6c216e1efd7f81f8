package com.teltario.service.cloudstorage.dumgr;

/**
 * Per-upload or per-download record for one file on the web storage service. It adds the account,
 * token, server and remote directory to the fields in TaskInfo.
 */
final class AsusWebStorage$AsusWebStorageTaskInfo extends TaskInfo
  implements Cloneable
{
  String accountName;
  String authToken;
  boolean resumable;
  String remoteDir;
  String serverUrl;
  final AsusWebStorage storage;

  public AsusWebStorage$AsusWebStorageTaskInfo(AsusWebStorage storage, int storageType, TaskGroup taskGroup)
  {
    // The base id is taken from storage.getServiceType(), so a clone gets it again through this
    // constructor.
    super(storageType, storage.getServiceType(), taskGroup);
    this.storage = storage;
    this.remoteDir = null;
    this.resumable = false;
    this.authToken = null;
    this.serverUrl = null;
    this.accountName = null;
  }

  public String getAccountName()
  {
    return this.accountName;
  }

  public void setAuthToken(String authToken)
  {
    this.authToken = authToken;
  }

  public String getServerUrl()
  {
    return this.serverUrl;
  }

  public void setRemoteDir(String remoteDir)
  {
    this.remoteDir = remoteDir;
  }

  public String getRemoteDir()
  {
    return this.remoteDir;
  }

  @Override
  protected Object clone()
  {
    // Builds the copy through the constructor, which gives it a fresh UUID; line 54 then
    // overwrites that with the original taskId. startTime, status, duration, running and
    // retryCount are not copied and keep their defaults. Object fields such as msgObj and fileObjs
    // are shared with the original, not copied.
    AsusWebStorage$AsusWebStorageTaskInfo info = new AsusWebStorage$AsusWebStorageTaskInfo(this.storage, getStorageType(), getTaskGroup());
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
    info.remoteDir = this.remoteDir;
    info.remotePath = this.remotePath;
    info.resumable = this.resumable;
    info.msgObj = this.msgObj;
    info.messenger = this.messenger;
    info.fileObj = this.fileObj;
    info.fileObjs = this.fileObjs;
    info.groupId = this.groupId;
    info.authToken = this.authToken;
    info.serverUrl = this.serverUrl;
    info.accountName = this.accountName;
    return info;
  }
}
