package com.teltario.service.cloudstorage.dumgr;

/**
 * Task entry for this service. Adds the parent path used for folder matching, the device id, the
 * active flag, the attribute, the translation id and the file checksum to TaskInfo.
 */
final class HomeCloud$HomeCloudTaskInfo extends TaskInfo implements Cloneable {
  final HomeCloud cloud;
  String parentPath = null;
  String deviceId = null;
  boolean active = false;

  String attribute = null;

  public String getDeviceId() {
    return deviceId;
  }
  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  String translationId = null;
  public String getTranslationId() {
    return translationId;
  }
  public void setTranslationId(String translationId) {
    this.translationId = translationId;
  }

  String fileCheckSum = null;
  public String getFileCheckSum() {
    return fileCheckSum;
  }
  public void setFileCheckSum(String fileCheckSum) {
    this.fileCheckSum = fileCheckSum;
  }

  public HomeCloud$HomeCloudTaskInfo(HomeCloud cloud, int storageType, CloudTaskBase task) {
    super(storageType, cloud.getServiceType(), task);
    this.cloud = cloud;
  }

  /**
   * Copies fields one by one into a new entry that shares the same group. msgObj, messenger,
   * fileObj and fileObjs are shared references. Fields not assigned here, such as retryCount and
   * id, keep the constructor's values, so a new field must be added here or it is lost when a task
   * is paused.
   */
  @Override
  protected Object clone() {
    HomeCloud$HomeCloudTaskInfo newCloneObj = new HomeCloud$HomeCloudTaskInfo(cloud, getStorageType(), getTaskGroup());
    newCloneObj.taskId = taskId;
    newCloneObj.deviceId = deviceId;
    newCloneObj.fileName = fileName ;
    newCloneObj.filePath = filePath;
    newCloneObj.cacheDir = cacheDir;
    newCloneObj.dstPath = dstPath;
    newCloneObj.transferred = transferred;
    newCloneObj.totalSize = totalSize;
    newCloneObj.showNotification = showNotification;
    newCloneObj.srcPath = srcPath;
    newCloneObj.state = state;
    newCloneObj.tag = tag;
    newCloneObj.parentPath = parentPath;
    newCloneObj.remotePath = remotePath;
    newCloneObj.active = active;
    newCloneObj.msgObj = msgObj;
    newCloneObj.messenger = messenger;
    newCloneObj.fileObj = fileObj;
    newCloneObj.fileObjs = fileObjs;
    newCloneObj.groupId = groupId;
    newCloneObj.attribute = attribute;
    newCloneObj.translationId = translationId;
    newCloneObj.fileCheckSum = fileCheckSum;
    return newCloneObj;
  }
  public String getParentPath() {
    return parentPath;
  }
  public void setAttribute(String attribute) {
    this.attribute = attribute;
  }
  public void setParentPath(String parentPath) {
    this.parentPath = parentPath;
  }
}
