/*
 * Runs a folder listing as a CloudTask. The constructor gives the request and Messenger to the
 * base class, and runTask retrieves them and passes both to DropBoxService.listFolder.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFolderAsyncTask extends CloudTask {

  final DropBoxService service;

  public GetFolderAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
	  service = dropboxservice;
  }

protected Void runTask(Object... aobj)
{
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start GetFolderAsyncTask", true);
    MsgObj msgobj = getMsgObj();
    Messenger messenger = getMessenger();
    // The folder to list is whatever msgobj carries; nothing is validated before the call.
    service.listFolder(msgobj, messenger);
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
    // Logged before the base post-execute step.
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end GetFolderAsyncTask", true);
    super.onPostExecute(obj);
}
}
