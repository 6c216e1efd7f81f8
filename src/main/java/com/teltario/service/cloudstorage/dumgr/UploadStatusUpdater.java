/*
 * Runnable that deletes an upload group and its task rows through the owning cloud, using the
 * result's file path as the key for both calls.
 */
package com.teltario.service.cloudstorage.dumgr;

class UploadStatusUpdater
  implements Runnable
{
  final AuCloudUploadTask task;
  final CloudFileTask result;

  UploadStatusUpdater(AuCloudUploadTask pTask, CloudFileTask pResult)
  {
    this.task = pTask;
    this.result = pResult;
  }

  @Override
  public void run()
  {
    this.task.cloud.removeGroupFromDbByUuid(this.result.getFilePath());
    this.task.cloud.removeTasksByGroupId(this.result.getFilePath());
  }
}
