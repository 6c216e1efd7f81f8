/*
 * Before a Dropbox download starts, fetches the remote file's modified time and decides how the
 * transfer proceeds. The constructor builds the API session from tokens parsed out of the task's
 * remote path. The background step, after a 2-second pause on retries, reads the entry's metadata
 * and stores its modified time as a millisecond string through setSrcPath. The main-thread step
 * uses that time, with the file path and id, to look up a cache entry, then downloads, hands the
 * cache data to startTransfer, or starts a thumbnail task. On failure it either ends the task and
 * removes its group or counts a retry in taskInfo.status.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;


import java.io.File;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

class ModifiedTimeTask extends AsyncTask {
   private int errorCode;
   private String errorMessage;
   final DropboxAPI<AndroidAuthSession> api;
   final AndroidAuthSession session;
   final AccessTokenPair accessToken;
   final AppKeyPair appKeyPair;
   final String[] appKeys;
   final DropBoxIOTask downloadTask;
   final DropBox box;

   ModifiedTimeTask(DropBox box, DropBoxIOTask downloadTask) {
      this.box = box;
      this.downloadTask = downloadTask;
      // parseTokens must return at least two entries, which become the access token pair.
      this.appKeys = this.box.parseTokens(this.downloadTask.getRemotePath());
      this.appKeyPair = new AppKeyPair(DropBox.appKey, DropBox.appSecret);
      this.accessToken = new AccessTokenPair(this.appKeys[0], this.appKeys[1]);
      this.session = new AndroidAuthSession(this.appKeyPair, DropBox.accessType, this.accessToken);
      this.api = new DropboxAPI<AndroidAuthSession>(this.session);
   }

   protected Boolean checkModifiedTime(Void[] params) {
      boolean success;
      if(DropBox.DEBUG2) {
         Log.d("jdoetest", "getModifiedTimeOperation task.taskInfo.getStatus():" + this.downloadTask.taskInfo.getStatus());
      }

      // Wait a little before a retry
      if(this.downloadTask.taskInfo.getStatus() != 0) {
         try {
            Thread.sleep(2000L);
         } catch (InterruptedException e) {
            Log.e("DropBox.java", "getModifiedTimeOperation error:" + e.toString());
            this.errorCode = 999;
            return Boolean.valueOf(false);
         } catch (Exception e) {
            Log.e("DropBox.java", "getModifiedTimeOperation Exception error:" + e.toString());
            this.errorCode = 999;
            return Boolean.valueOf(false);
         }
      }

      try {
         success = true;
         String srcPath = this.downloadTask.taskInfo.getFilePath();
         if(DropBox.DEBUG2) {
            Log.d("DropBox.java", "getModifiedTimeOperation srcPath:" + srcPath);
         }
         // Asks for the metadata of this single path without a listing, so only the entry's own
         // fields come back.
         DropboxAPI.Entry entry = this.api.metadata(srcPath, 1, (String)null, false, (String)null);
         if(DropBox.DEBUG2) {
            Log.d("DropBox.java", "getModifiedTimeOperation 3");
         }
         if(entry != null) {
            // The modified time is stored as epoch milliseconds in string form. A null entry
            // leaves srcPath unchanged but still counts as success.
            this.downloadTask.taskInfo.setSrcPath("" + RESTUtility.parseDate(entry.modified).getTime());
         }
      } catch (DropboxServerException e) {
         Log.e("DropBox.java", e.toString());
         this.errorCode = this.box.transformErrorCode(e.error);
         Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + this.errorCode);
         this.errorMessage = e.getMessage();
         success = false;
      } catch (DropboxException e) {
         Log.e("DropBox.java", e.toString());
         this.errorCode = 208;
         this.errorMessage = e.getMessage();
         success = false;
      } catch (DropboxIOException e) {
         Log.e("DropBox.java", e.toString());
         this.errorCode = 206;
         this.errorMessage = e.getMessage();
         success = false;
      } catch (Exception e) {
         Log.e("DropBox.java", e.toString());
         this.errorCode = 999;
         this.errorMessage = e.getMessage();
         success = false;
      }
      return Boolean.valueOf(success);
   }

   protected void handleModifiedTimeResult(Boolean result) {
      // initTask is cleared before the cancel and pause check, so the reference is dropped even
      // when the result is ignored.
      this.downloadTask.initTask = null;
      if(!this.downloadTask.isCanceled() && !this.downloadTask.isPaused()) {
         if(result.booleanValue()) {
            // The cache lookup uses the modified-time string, so a remote change yields a
            // different key and, typically, a null result that leads to a fresh download.
            CacheData cacheData = DownloadUploadCache.getInstance().getCacheFilePath(this.downloadTask.taskInfo.getFilePath(), this.downloadTask.taskInfo.getSrcPath(), this.downloadTask.taskInfo.getId());
            if(cacheData == null) {
               Log.d("DropBox.java", "cacheData == null, begin to download");
               this.box.executeDownloadFile(this.downloadTask);
            } else {
               if(DropBox.DEBUG2) {
                  Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                  Log.d("DropBox.java", "  fileName = " + this.downloadTask.taskInfo.getFileName());
                  Log.d("DropBox.java", "  status = " + this.downloadTask.taskInfo.getState());
                  Log.d("DropBox.java", "  cachePath = " + cacheData.cachePath);
                  Log.d("DropBox.java", "  time = " + this.downloadTask.taskInfo.getSrcPath());
                  if(cacheData.cachePath != null) {
                     Log.d("DropBox.java", "  File exist =" + (new File(cacheData.cachePath)).exists());
                  }

                  Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
               }

               // 20,971,520 bytes is 20 MiB; larger files always go to startTransfer with the
               // cache data, whether or not the cached file exists.
               if(this.downloadTask.taskInfo.totalSize > 20971520L) {
                  this.box.startTransfer(this.downloadTask, cacheData);
               } else {
                  if(cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath)).exists()) {
                     // The task is marked paused before the thumbnail task starts, and the return
                     // skips the download below.
                     this.downloadTask.taskInfo.paused = true;
                     this.box.startThumbnailTask(this.downloadTask, cacheData.cachePath);
                     return;
                  }

                  // A cache entry whose file is missing or whose path is empty falls back to a
                  // full download.
                  this.box.executeDownloadFile(this.downloadTask);
               }
            }
         } else if(this.box.removalStatusForError(this.errorCode) == 0) {
            this.downloadTask.taskInfo.setStatus(0);
            this.downloadTask.taskInfo.setRetryCount(this.errorCode);
            this.downloadTask.taskInfo.setTag(this.errorMessage);
            this.downloadTask.setStatus(6, true);
            this.box.removeGroup(this.downloadTask.getOperation());
         } else if(this.box.removalStatusForError(this.errorCode) == 2) {
            this.downloadTask.taskInfo.setStatus(0);
            this.downloadTask.taskInfo.setRetryCount(this.errorCode);
            this.downloadTask.taskInfo.setTag(this.errorMessage);
            this.downloadTask.setStatus(6, true);
            this.box.removeGroup(this.downloadTask.getOperation());
         } else {
            // The counter goes up by one per failure. Values 1 through 100 take the retry path
            // while the network is up; the failure that raises it to 101 gives up and resets it to
            // 0.
            this.downloadTask.taskInfo.setStatus(this.downloadTask.taskInfo.status + 1);
            if(DropBox.DEBUG2) {
               Log.d("DropBox.java", "getModifiedTimeOperation tryCounter:" + this.downloadTask.taskInfo.status + " mCurTask.taskInfo.taskId:" + this.box.currentTask.taskInfo.taskId);
            }

            // Retry while the limit is not reached
            if(this.box.isNetworkConnected(this.downloadTask.context) && this.downloadTask.taskInfo.status <= 100) {
               this.downloadTask.setStatus(6, false);
               // Deletes the file for the box's current task id, which is read from
               // box.currentTask rather than from downloadTask.
               this.box.deleteFile(this.box.currentTask.taskInfo.taskId);
            } else {
               this.downloadTask.taskInfo.setStatus(0);
               this.downloadTask.taskInfo.setRetryCount(this.errorCode);
               this.downloadTask.taskInfo.setTag(this.errorMessage);
               this.downloadTask.setStatus(6, true);
            }
         }
      }

   }

   @Override
   protected Object doInBackground(Object[] params) {
      return this.checkModifiedTime(new Void[0]);
   }

   @Override
   protected void onCancelled() {
      Log.d("DropBox.java", "getModifiedTimeOperation onCancelled");
      // Resets the retry counter, so the next attempt for this task skips the 2-second sleep.
      this.downloadTask.taskInfo.setStatus(0);
      super.onCancelled();
   }

   @Override
   protected void onPostExecute(Object result) {
      this.handleModifiedTimeResult((Boolean)result);
   }
}
