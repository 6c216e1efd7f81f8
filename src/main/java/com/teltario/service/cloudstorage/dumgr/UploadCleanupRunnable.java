/*
 * Deletes an upload group's database rows when run, first the group entry by its id and then the
 * tasks stored under that same id.
 */
package com.teltario.service.cloudstorage.dumgr;

final class UploadCleanupRunnable implements Runnable {
  final TaskOperation group;
  final WebStorageUploadTask owner;

  UploadCleanupRunnable(WebStorageUploadTask owner, TaskOperation group) {
    this.owner = owner;
    this.group = group;
  }

  public void run() {
    this.owner.storage.removeGroupFromDbByUuid(this.group.getId());
    this.owner.storage.removeTasksByGroupId(this.group.getId());
  }
}
