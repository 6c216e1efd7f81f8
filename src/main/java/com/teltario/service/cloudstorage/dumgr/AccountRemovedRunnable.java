/*
 * Deletes the stored group and its tasks, keyed by one operation's uuid; DownloadTask3 runs it on
 * the dbExecutor once the login account has been removed.
 */
package com.teltario.service.cloudstorage.dumgr;

class AccountRemovedRunnable implements Runnable {
   final DropBoxOperation result;
   final DownloadTask3 downloadTask;

   AccountRemovedRunnable(DownloadTask3 downloadTask, DropBoxOperation result) {
      this.downloadTask = downloadTask;
      this.result = result;
   }

   @Override
   public void run() {
      this.downloadTask.box.removeGroupFromDbByUuid(this.result.getUuid());
      this.downloadTask.box.removeTasksByGroupId(this.result.getUuid());
   }
}
