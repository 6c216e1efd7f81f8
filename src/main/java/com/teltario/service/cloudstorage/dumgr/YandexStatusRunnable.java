/*
 * Forwards one status change from YandexIOTask.setStatus to the owner's updateTaskStatus when the
 * owner's executor runs it.
 */
package com.teltario.service.cloudstorage.dumgr;

final class YandexStatusRunnable implements Runnable {
  final int status;
  final YandexIOTask ioTask;

  YandexStatusRunnable(YandexIOTask ioTask, int status) {
    this.ioTask = ioTask;
    this.status = status;
  }

  public void run() {
    this.ioTask.owner.updateTaskStatus(this.ioTask, this.status);
  }
}
