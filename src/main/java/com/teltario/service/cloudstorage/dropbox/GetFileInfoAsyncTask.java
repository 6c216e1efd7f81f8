/*
 * Runs a file-info lookup as a CloudTask: the constructor stores the request and reply Messenger
 * in the base class, and runTask passes both to DropBoxService.fileInfo.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFileInfoAsyncTask extends CloudTask {

  final DropBoxService service;

  public GetFileInfoAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
	  service = dropboxservice;
  }

protected Void runTask(Object... aobj)
{
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start GetFileInfoAsyncTask", true);
    MsgObj msgobj = getMsgObj();
    Messenger messenger = getMessenger();
    // The result is not captured here; runTask returns null, so doInBackground also yields null.
    service.fileInfo(msgobj, messenger);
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
    // Logged before the base onPostExecute, whatever fileInfo did.
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end GetFileInfoAsyncTask", true);
    super.onPostExecute(obj);
}
}
