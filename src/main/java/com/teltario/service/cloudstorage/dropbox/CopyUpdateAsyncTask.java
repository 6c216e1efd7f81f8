/*
 * Runs one copy-and-update-cloud request as a CloudTask. The constructor passes the MsgObj and
 * Messenger to the base class, doInBackground forwards to runTask, and runTask reads them back
 * through the base getters and hands both to DropBoxService.copyFileUpdateCloud.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class CopyUpdateAsyncTask extends CloudTask {

  /**
   * Set once in the constructor, so every run of this task uses the same service instance.
   */
  final DropBoxService service;

  public CopyUpdateAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
	  service = dropboxservice;
  }

protected Void runTask(Object... aobj)
{
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start CopyUpdateAsyncTask", true);
    MsgObj msgobj = getMsgObj();
    Messenger messenger = getMessenger();
    // Any outcome is left to the service; runTask always returns null.
    service.copyFileUpdateCloud(msgobj, messenger);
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
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end CopyUpdateAsyncTask", true);
    super.onPostExecute(obj);
}
}
