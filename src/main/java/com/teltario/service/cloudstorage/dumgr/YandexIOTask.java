/*
 * Holds one Yandex transfer's task info and the handles of the asynchronous operations working on
 * it, and moves its state through pause, resume and cancel. The state is the task info's integer,
 * where 2 is read as cancelled and 3 as paused. setStatus is the only method here that changes
 * that state: it posts a YandexStatusRunnable to the owner's executor and may call dispatchStatus.
 * cancel and pause stop whichever operations are set, clear those fields, and then set 2 or 3.
 * resume sets 4 unless the task is cancelled.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

class YandexIOTask {
  final Yandex owner;
  /**
   * Operation handles. Download tasks use the meta, download, secondary and thumbnail fields, and
   * upload tasks use uploadOperation. cancel and pause cancel the non-null ones with interruption
   * and then null them.
   */
  AsyncTask<Void, Long, Boolean> metaOperation;
  AsyncTask<Void, Long, Boolean> downloadOperation;
  AsyncTask<Void, Long, Boolean> uploadOperation;
  AsyncTask<Void, Long, Boolean> secondaryDownloadOperation;
  AsyncTask<Void, Long, Boolean> thumbnailOperation;
  Context context;
  Yandex.YandexTaskInfo taskInfo;

  YandexIOTask(Yandex owner, Context context, Yandex.YandexTaskInfo taskInfo) {
    this.owner = owner;
    this.context = context;
    this.taskInfo = taskInfo;
  }

  /**
   * Throws ClassCastException if the task info's group is a TaskGroup other than YandexTaskGroup.
   */
  public YandexTaskGroup getGroup() {
    return (YandexTaskGroup)this.taskInfo.getTaskGroup();
  }

  /**
   * A cancelled task (state 2) accepts no further status. A real change stores the new state and
   * posts the listener call to the owner's executor. When dispatch is set, it also calls
   * updateTaskStatus. Repeating the current state reaches updateTaskStatus only when that state is
   * 3.
   */
  void setStatus(int status, boolean dispatch) {
    if (Yandex.DEBUG) {
      Log.d("Yandex.java", "----- [YandexIOTask] setStatus start ------");
      Log.d("Yandex.java", "  fileName    = " + this.taskInfo.getFileName());
      Log.d("Yandex.java", "  last status = " + this.taskInfo.getState());
      Log.d("Yandex.java", "  new  status = " + status);
      Log.d("Yandex.java", "----- [YandexIOTask] setStatus end ------");
    }
    // Example: a paused task (3) given setStatus(3, true) stores nothing and posts nothing, but
    // still calls dispatchStatus. Given 4, it stores 4, posts the runnable and dispatches.
    if (!isCancelled())
      if (this.taskInfo.getState() != status) {
        this.taskInfo.setState(status);
        // The executor runs updateTaskStatus, which may happen after this method has returned.
        this.owner.executor.execute(new YandexStatusRunnable(this, status));
        if (dispatch)
          this.owner.dispatchStatus(this.taskInfo, status);
      } else if ((this.taskInfo.getState() == 3) && (dispatch))
        this.owner.dispatchStatus(this.taskInfo, status);
  }

  public String getGroupKey() {
    return getGroup().getKey();
  }

  boolean isCancelled() {
    return this.taskInfo.getState() == 2;
  }

  boolean isPaused() {
    return this.taskInfo.getState() == 3;
  }

  boolean isRunning() {
    return this.taskInfo.isActive();
  }

  boolean isDownloadTask() {
    return this.taskInfo.isDownload();
  }

  boolean isUploadTask() {
    return this.taskInfo.isUpload();
  }

  void cancel() {
    if (Yandex.DEBUG) {
      Log.d("Yandex.java", "----- [YandexIOTask] cancel start ------");
      Log.d("Yandex.java", "  fileName = " + this.taskInfo.getFileName());
      Log.d("Yandex.java", "  status = " + this.taskInfo.getState());
      Log.d("Yandex.java", "  isRunning() = " + isRunning());
      Log.d("Yandex.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + this.downloadOperation);
      Log.d("Yandex.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + this.uploadOperation);
      Log.d("Yandex.java", "----- [YandexIOTask] cancel end ------");
    }
    // Operations are stopped only while the task is active. setStatus(2) below runs for any state,
    // and once the state is 2, a second cancel changes nothing.
    if (isRunning()) {
      if (isDownloadTask()) {
        if (this.metaOperation != null) {
          this.metaOperation.cancel(true);
          this.metaOperation = null;
        }
        if (this.downloadOperation != null) {
          this.downloadOperation.cancel(true);
          this.downloadOperation = null;
        }
        if (this.secondaryDownloadOperation != null) {
          this.secondaryDownloadOperation.cancel(true);
          this.secondaryDownloadOperation = null;
        }
        if (this.thumbnailOperation != null) {
          this.thumbnailOperation.cancel(true);
          this.thumbnailOperation = null;
        }
      } else if (isUploadTask() && this.uploadOperation != null) {
        this.uploadOperation.cancel(true);
        this.uploadOperation = null;
      }
    }
    setStatus(2, true);
  }

  /**
   * Applies to active tasks and to state 0. A task in any other state, including cancelled, is
   * left unchanged and gets no status call.
   */
  void pause() {
    if (Yandex.DEBUG) {
      Log.d("Yandex.java", "----- [YandexIOTask] pause start ------");
      Log.d("Yandex.java", "  fileName = " + this.taskInfo.getFileName());
      Log.d("Yandex.java", "  status = " + this.taskInfo.getState());
      Log.d("Yandex.java", "  progress = " + this.taskInfo.getTransferred());
      Log.d("Yandex.java", "  isRunning() = " + isRunning());
      Log.d("Yandex.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + this.downloadOperation);
      Log.d("Yandex.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + this.uploadOperation);
      Log.d("Yandex.java", "----- [YandexIOTask] pause end ------");
    }
    if ((isRunning()) || (this.taskInfo.getState() == 0)) {
      if (isDownloadTask()) {
        if (this.metaOperation != null) {
          this.metaOperation.cancel(true);
          this.metaOperation = null;
        }
        if (this.downloadOperation != null) {
          this.downloadOperation.cancel(true);
          this.downloadOperation = null;
        }
        if (this.secondaryDownloadOperation != null) {
          this.secondaryDownloadOperation.cancel(true);
          this.secondaryDownloadOperation = null;
        }
        if (this.thumbnailOperation != null) {
          this.thumbnailOperation.cancel(true);
          this.thumbnailOperation = null;
        }
      } else if (isUploadTask() && this.uploadOperation != null) {
        this.uploadOperation.cancel(true);
        this.uploadOperation = null;
      }
      setStatus(3, true);
    }
  }

  /**
   * Sets state 4 and dispatches it, but starts no operation here; the operation fields cleared by
   * pause stay null.
   */
  void resume() {
    if (Yandex.DEBUG) {
      Log.d("Yandex.java", "----- [YandexIOTask] resume start ------");
      Log.d("Yandex.java", "  fileName = " + this.taskInfo.getFileName());
      Log.d("Yandex.java", "  status = " + this.taskInfo.getState());
      Log.d("Yandex.java", "  isRunning() = " + isRunning());
      Log.d("Yandex.java", "  isDownLoadTask() = " + isDownloadTask() + " downloadOperation = " + this.downloadOperation);
      Log.d("Yandex.java", "  isUpLoadTask()   = " + isUploadTask() + " uploadOperation   = " + this.uploadOperation);
      Log.d("Yandex.java", "----- [YandexIOTask] resume end ------");
    }
    if (!isCancelled())
      setStatus(4, true);
  }
}
