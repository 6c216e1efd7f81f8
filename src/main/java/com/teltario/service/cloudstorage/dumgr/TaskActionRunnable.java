package com.teltario.service.cloudstorage.dumgr;

/**
 * Wraps one handleTaskAction call so it can be posted to an executor. The task info and file name
 * are fixed when it is built.
 */
final class TaskActionRunnable implements Runnable {
  final String fileName;
  final AsusWebStorage storage;
  final AsusWebStorage.AsusWebStorageTaskInfo taskInfo;

  TaskActionRunnable(AsusWebStorage paramAsusWebStorage, AsusWebStorage.AsusWebStorageTaskInfo paramAsusWebStorageTaskInfo, String paramString) {
    this.storage = paramAsusWebStorage;
    this.taskInfo = paramAsusWebStorageTaskInfo;
    this.fileName = paramString;
  }

  public void run() {
    this.storage.handleTaskAction(this.taskInfo, this.fileName);
  }
}
