/*
 * Runnable that restarts the cloud's current task when one exists that is not cancelled, paused or
 * running: it resets that task's status to 0, then executes it.
 */
package com.teltario.service.cloudstorage.dumgr;

class AuCloudStartTask
  implements Runnable
{
  final AuCloud cloud;

  AuCloudStartTask(AuCloud pCloud)
  {
    this.cloud = pCloud;
  }

  @Override
  public void run()
  {
    if ((this.cloud.currentTask != null) && (!this.cloud.currentTask.isCancelled()) && (!this.cloud.currentTask.isPaused()) && (!this.cloud.currentTask.isRunning()))
    {
      this.cloud.currentTask.taskInfo.setStatus(0);
      this.cloud.executeTask(this.cloud.currentTask, false);
    }
  }
}
