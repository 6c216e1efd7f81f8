/*
 * Runs a token-validity check as a CloudTask: runTask fetches the MsgObj and Messenger stored by
 * the base constructor and passes them to DropBoxService.checkTokenInvalidated.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetIsTokenInvalidateAsyncTask extends CloudTask {

  final DropBoxService service;

  public GetIsTokenInvalidateAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
	  service = dropboxservice;
  }

protected Void runTask(Object... aobj)
{
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start GetIsTokenInvalidateAsyncTask", true);
    MsgObj msgobj = getMsgObj();
    Messenger messenger = getMessenger();
    // The check result is not kept here; runTask returns null, so doInBackground also yields null.
    service.checkTokenInvalidated(msgobj, messenger);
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
    // Logged before super.onPostExecute, pairing with the start entry in runTask.
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end GetIsTokenInvalidateAsyncTask", true);
    super.onPostExecute(obj);
}
}
