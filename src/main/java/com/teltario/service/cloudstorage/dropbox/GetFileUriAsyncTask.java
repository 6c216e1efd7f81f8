/*
 * Wraps a file-URL request in a CloudTask: doInBackground forwards to runTask, which hands the
 * MsgObj and Messenger held by the base class to DropBoxService.fetchFileUrl.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFileUriAsyncTask extends CloudTask {

  /**
   * Final and set in the constructor, so it cannot be swapped between construction and execution.
   */
  final DropBoxService service;

  public GetFileUriAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
	  service = dropboxservice;
  }

protected Void runTask(Object... aobj)
{
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start GetFileUriAsyncTask", true);
    MsgObj msgobj = getMsgObj();
    Messenger messenger = getMessenger();
    // Null is returned whatever the service does; any reply has to come from fetchFileUrl itself.
    service.fetchFileUrl(msgobj, messenger);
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
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end GetFileUriAsyncTask", true);
    super.onPostExecute(obj);
}
}
