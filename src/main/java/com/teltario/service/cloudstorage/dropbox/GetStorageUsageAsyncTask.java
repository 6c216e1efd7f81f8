/*
 * Runs a storage-usage query as a CloudTask: doInBackground delegates to runTask, which hands the
 * MsgObj and Messenger kept by the base class to DropBoxService.storageUsage.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetStorageUsageAsyncTask extends CloudTask {

  final DropBoxService service;

  public GetStorageUsageAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
  	  service = dropboxservice;
  }

  /**
   * Both values come from getters rather than constructor parameters, because the constructor
   * stores them only through super.
   */
  protected Void runTask(Object... aobj)
  {
      DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start GetStorageUsageAsyncTask", true);
      MsgObj msgobj = getMsgObj();
      Messenger messenger = getMessenger();
      service.storageUsage(msgobj, messenger);
      return null;
  }

@Override
protected Object doInBackground(Object[] aobj)
{
    return runTask(aobj);
}

@Override
protected void onPostExecute(Object obj)
{
    // Logged before the base post-execute step, after storageUsage has returned.
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end GetStorageUsageAsyncTask", true);
    super.onPostExecute(obj);
}
}
