/*
 * Runs a rename request as a CloudTask. The constructor gives the MsgObj and Messenger to the base
 * class, and runTask reads them back and calls DropBoxService.renameFile with both.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class RenameFileAsyncTask extends CloudTask {

  final DropBoxService service;

  public RenameFileAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
	  service = dropboxservice;
  }

protected Void runTask(Object... aobj)
{
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start RenameFileAsyncTask", true);
    MsgObj msgobj = getMsgObj();
    Messenger messenger = getMessenger();
    // The old and new names come only from msgobj; this class adds no arguments of its own.
    service.renameFile(msgobj, messenger);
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
    // Logged before the base onPostExecute runs.
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end RenameFileAsyncTask", true);
    super.onPostExecute(obj);
}
}
