/*
 * Carries one delete request through a CloudTask. doInBackground delegates to runTask, which takes
 * the MsgObj and Messenger stored by the base constructor and calls DropBoxService.deleteFiles
 * with them.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class DeleteFilesAsyncTask extends CloudTask {

  final DropBoxService service;

  public DeleteFilesAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
	  service = dropboxservice;
  }

protected Void runTask(Object... aobj)
{
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start DeleteFilesAsyncTask", true);
    MsgObj msgobj = getMsgObj();
    Messenger messenger = getMessenger();
    // The files to delete travel inside msgobj; this task never reads or checks them itself.
    service.deleteFiles(msgobj, messenger);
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
    // Paired with the start log in runTask, so the two entries bracket one delete run.
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end DeleteFilesAsyncTask", true);
    super.onPostExecute(obj);
}
}
