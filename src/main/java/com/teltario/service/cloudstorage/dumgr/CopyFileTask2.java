/*
 * Places the file at destPath into a task's destination path as an AsyncTask. The background step
 * checks free space, picks a name that is not taken, tries a rename, and falls back to a buffered
 * byte copy that publishes progress. Progress arrives on the main thread, where it is throttled
 * before being dispatched. The post-execute step then reports success or the recorded error to the
 * owning task. errorCode and errorMessage are written in the background and read after completion,
 * so they carry the failure reason from one phase to the next.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtils;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CopyFileTask2 extends AsyncTask {
  /**
   * Byte count at the last dispatched progress; updateProgress dispatches only once
   * currentProgress has moved far enough past it.
   */
  private long lastReportedProgress = 0L;
  private long currentProgress = 0L;
  /**
   * Set only on a failure path and read in finishCopy, which stores it on the task info through
   * setRetryCount.
   */
  private int errorCode;
  private String errorMessage;
  /**
   * Despite its name, this is the source file of the rename or copy; finishCopy logs it as the
   * cache path.
   */
  final String destPath;
  final AsusWebStorage storage;
  final AsusWebStorageIOTask task;

  CopyFileTask2(AsusWebStorage storage, AsusWebStorageIOTask task, String destPath) {
      this.storage = storage;
      this.task = task;
      this.destPath = destPath;
  }

  protected Boolean copyFile(Void[] params) {
      boolean result;
      // The total size is shifted right by 10, which divides it by 1024, before it is compared
      // with getAvailSpace's result; for example, 3,145,728 bytes becomes 3072.
      if(this.task.taskInfo.totalSize >> 10 > this.storage.getAvailSpace(this.task.context, this.task.taskInfo.dstPath)) {
          Log.e("AsusWebStorage.java", "executeCopyTask insufficient storage");
          this.errorCode = 3;
          this.errorMessage = "insufficient storage";
          result = false;
      } else {
          File srcFile = new File(this.destPath);
          File dstFile = new File(this.task.taskInfo.getDstPath());
          if(dstFile.exists()) {
              // Look for a copy name that is not taken yet
              for(dstFile = new File(FileUtils.makeCopyName(dstFile.getAbsolutePath())); dstFile.exists(); dstFile = new File(FileUtils.makeCopyName(dstFile.getAbsolutePath()))) {
                  ;
              }

              Log.d("AsusWebStorage.java", "executeMoveTask dstFile.getName():" + dstFile.getName());
              // Entries whose id equals the remote path (the entry's id) take the chosen copy name. The array is
              // written back even if no entry matched.
              MsgObj.FileObj[] fileObjs = this.task.taskInfo.getFileObjs();
              if(fileObjs != null) {
                  int count = fileObjs.length;

                  for(int i = 0; i < count; ++i) {
                      MsgObj.FileObj fileObj = fileObjs[i];
                      if(fileObj.getFileId().equals(this.task.taskInfo.getRemotePath())) {
                          if(AsusWebStorage.debug) {
                              Log.d("AsusWebStorage.java", "executeMoveTask equals");
                          }

                          fileObj.setFileName(dstFile.getName());
                      }
                  }

                  this.task.taskInfo.setFileObjs(fileObjs);
              }
          }

          // The task info takes the chosen path and name before the rename is tried, so it names
          // the actual target whether the rename or the copy is used.
          this.task.taskInfo.setDstPath(dstFile.getAbsolutePath());
          this.task.taskInfo.setFileName(dstFile.getName());
          // File.renameTo returns false instead of throwing when it cannot move the file, for
          // example across file systems, and that leads to the byte copy below.
          boolean renamed = srcFile.renameTo(dstFile);
          if(AsusWebStorage.debug) {
              Log.d("AsusWebStorage.java", "executeCopyTask renameSuccess:" + renamed);
          }

          if(renamed) {
              result = true;
          } else {
              // Rename failed, copy the bytes instead
              BufferedInputStream input = null;
              BufferedOutputStream output = null;

              try {
                  input = new BufferedInputStream(new FileInputStream(srcFile));
                  output = new BufferedOutputStream(new FileOutputStream(dstFile));
                  byte[] buffer = new byte[4096];
                  long copied = 0L;
                  long length = srcFile.length();

                  int read;
                  // The loop ends at end of stream or as soon as this AsyncTask is cancelled. Each
                  // chunk of up to 4096 bytes publishes the running total together with the source
                  // length.
                  while((read = input.read(buffer)) != -1 && !this.isCancelled()) {
                      output.write(buffer, 0, read);
                      copied += (long)read;
                      this.publishProgress(new Long[]{Long.valueOf(copied), Long.valueOf(length)});
                  }

                  output.flush();
                  result = true;
              } catch (FileNotFoundException e) {
                  Log.e("AsusWebStorage.java", e.toString());
                  this.errorCode = 104;
                  this.errorMessage = e.getMessage();
                  result = false;
              } catch (IOException e) {
                  Log.e("AsusWebStorage.java", e.toString());
                  this.errorCode = 206;
                  this.errorMessage = e.getMessage();
                  result = false;
              } catch (Exception e) {
                  Log.e("AsusWebStorage.java", e.toString());
                  this.errorCode = 999;
                  this.errorMessage = e.getMessage();
                  result = false;
              } finally {
                  if(input != null) {
                      try {
                          input.close();
                      } catch (Exception e) {
                          ;
                      }
                  }

                  if(output != null) {
                      try {
                          output.close();
                      } catch (Exception e) {
                          ;
                      }
                  }

              }
              // Only the IOException path deletes the partly written destination; the other
              // failures leave it in place.
              if(!result && this.errorCode == 206) {
                  dstFile.delete();
              }
          }
      }

      return Boolean.valueOf(result);
  }

  protected void finishCopy(Boolean success) {
      if(AsusWebStorage.debug) {
          Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute start ------");
          Log.d("AsusWebStorage.java", "  fileName = " + this.task.taskInfo.getFileName());
          Log.d("AsusWebStorage.java", "  status = " + this.task.taskInfo.getState());
          Log.d("AsusWebStorage.java", "  cachePath = " + this.destPath);
          Log.d("AsusWebStorage.java", "  dstFilePath = " + this.task.taskInfo.getDstPath());
          Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute end ------");
      }

      // The writeOperation reference is cleared before the cancelled and paused check, so it is
      // released even when the result is then ignored.
      this.task.writeOperation = null;
      if(!this.task.isCancelled() && !this.task.isPaused()) {
          if(success.booleanValue()) {
              // Reports the full size as transferred before setting status 5, so listeners see a
              // complete range on success.
              this.storage.dispatchRangeProgress(this.task.taskInfo, this.task.taskInfo.totalSize, this.task.taskInfo.totalSize);
              this.task.setStatus(5, true);
              AsusWebStorage.notifyTaskFinished(this.storage, this.task);
          } else {
              this.task.taskInfo.setRetryCount(this.errorCode);
              this.task.taskInfo.setTag(this.errorMessage);
              this.task.setStatus(6, true);
          }
      }

  }

  protected void updateProgress(Long ... values) {
      if(!this.task.isCancelled() && !this.task.isPaused()) {
          this.currentProgress = values[0].longValue();
          if(AsusWebStorage.debug) {
              Log.d("AsusWebStorage.java", "executeCopyTask curProcess:" + this.currentProgress + " values[1]:" + values[1]);
          }

          this.task.taskInfo.transferred = this.currentProgress;
          // A dispatch happens when the gain since the last dispatch exceeds 1% of the total or
          // 524,288 bytes. For a 10,000,000-byte file, 1% is 100,000, so the 25th 4096-byte chunk
          // (102,400 bytes) triggers it. For a 100 MB file, the 512 KiB limit comes first, at the
          // 129th chunk (528,384 bytes).
          if((double)(this.currentProgress - this.lastReportedProgress) > (double)values[1].longValue() * 0.01D || this.currentProgress - this.lastReportedProgress > 524288L) {
              this.storage.dispatchRangeProgress(this.task.taskInfo, values[1].longValue(), this.currentProgress);
              this.lastReportedProgress = this.currentProgress;
          }
      }

  }

  /**
   * Runs on the AsyncTask worker thread and passes the raw parameter array on as Void[].
   */
  @Override
  protected Object doInBackground(Object[] params) {
      return this.copyFile((Void[])params);
  }

  @Override
  protected void onPostExecute(Object result) {
      this.finishCopy((Boolean)result);
  }

  /**
   * AsyncTask delivers published values here on the main thread, so updateProgress runs there.
   */
  @Override
  protected void onProgressUpdate(Object[] values) {
      this.updateProgress((Long[])values);
  }
}
