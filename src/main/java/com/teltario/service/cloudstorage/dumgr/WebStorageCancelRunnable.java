/*
 * Deletes a download group that was cancelled after it was saved. The group row and then its tasks
 * are removed by the group id.
 */
package com.teltario.service.cloudstorage.dumgr;

final class WebStorageCancelRunnable implements Runnable {
  final TaskOperation group;
  final WebStorageDownloadTask owner;

  WebStorageCancelRunnable(WebStorageDownloadTask owner, TaskOperation group) {
    this.owner = owner;
    this.group = group;
  }

  public void run() {
    this.owner.storage.removeGroupFromDbByUuid(this.group.getId());
    this.owner.storage.removeTasksByGroupId(this.group.getId());
  }
}
