/*
 * Runs a search over all media as a CloudTask. doInBackground calls runTask, which passes the
 * stored message and reply Messenger to the handler's searchAllMedia, and onPostExecute logs the
 * end before deferring to CloudTask.
 */
package com.teltario.service.cloudstorage.fileops;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class SearchAllMediaFileTask extends CloudTask {

  final AsusWebStorageHandler service;
  public SearchAllMediaFileTask (AsusWebStorageHandler service, MsgObj msgObj, Messenger returnMsger) {
    super(msgObj, returnMsger);
    this.service = service;
  }

  protected Void runTask (Object... args) {
    DebugLog.logVerboseIf("AsusWebStorageService","AsusWebStorageService : start SearchAllMediaFileAsyncTask", true);
    MsgObj msgObj = getMsgObj();
    Messenger returnMsger = getMessenger();
    // Both arguments were stored by the CloudTask constructor; runTask returns null, so the only
    // data passed on is what the handler itself receives.
    service.searchAllMedia(msgObj, returnMsger);
    return null;
  }

  @Override
  protected Object doInBackground (Object[] args) {
    return runTask(args);
  }

  @Override
  protected void onPostExecute (Object result) {
    DebugLog.logVerboseIf("AsusWebStorageService","AsusWebStorageService : end SearchAllMediaFileAsyncTask", true);
    super.onPostExecute(result);
  }
}
