/*
 * Wraps one create-folder request in a CloudTask. The base class holds the MsgObj and Messenger
 * given to the constructor, and runTask fetches them again and passes them unchanged to
 * DropBoxService.createFolder.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class CreateFolderAsyncTask extends CloudTask {

  final DropBoxService service;

  public CreateFolderAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
	  service = dropboxservice;
  }

  /**
   * Logs the start marker first, so the start entry appears even if createFolder throws.
   */
  protected Void runTask(Object... aobj)
  {
      DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start CreateFolderAsyncTask", true);
      MsgObj msgobj = getMsgObj();
      Messenger messenger = getMessenger();
      service.createFolder(msgobj, messenger);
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
    // The end marker is logged before the base class post-execute step runs.
    DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end CreateFolderAsyncTask", true);
    super.onPostExecute(obj);
}
}
