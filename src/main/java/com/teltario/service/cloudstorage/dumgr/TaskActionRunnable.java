/*
 * Defers one handleTaskAction call. The constructor keeps the storage, task info and file name,
 * and run() passes the last two to that storage.
 */
package com.teltario.service.cloudstorage.dumgr;

final class TaskActionRunnable implements Runnable {
  final String fileName;
  final AsusWebStorage storage;
  final AsusWebStorage.AsusWebStorageTaskInfo taskInfo;

  TaskActionRunnable(AsusWebStorage storage, AsusWebStorage.AsusWebStorageTaskInfo taskInfo, String fileName) {
    this.storage = storage;
    this.taskInfo = taskInfo;
    this.fileName = fileName;
  }

  public void run() {
    this.storage.handleTaskAction(this.taskInfo, this.fileName);
  }
}
