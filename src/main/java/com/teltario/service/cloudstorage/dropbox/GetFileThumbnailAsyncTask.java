/*
 * Runs a thumbnail request as a CloudTask. runTask reads the MsgObj and Messenger from the base
 * class, then either reports an abort through DropBoxService.sendError or fetches the thumbnail
 * through DropBoxService.fileThumbnail.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class GetFileThumbnailAsyncTask extends CloudTask {

  final DropBoxService service;

  public GetFileThumbnailAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
	  service = dropboxservice;
  }

protected Void runTask(Object... aobj)
{
    // The abort state is read once, after this log; if the task is aborted while fileThumbnail is
    // running, this method does not notice it.
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start GetFileThumbnailAsyncTask", true);
    MsgObj msgobj = getMsgObj();
    Messenger messenger = getMessenger();
    // When isAborted() is true, fileThumbnail is skipped and sendError is called with 107 and 8
    // instead; otherwise fileThumbnail runs.
    if (isAborted())
        service.sendError(msgobj, messenger, 107, 8);
    else
        service.fileThumbnail(msgobj, messenger);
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
    // Logged for both branches, including the aborted one.
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end GetFileThumbnailAsyncTask", true);
    super.onPostExecute(obj);
}
}
