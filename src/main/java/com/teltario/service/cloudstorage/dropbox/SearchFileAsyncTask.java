/*
 * Runs a file search as a CloudTask. doInBackground forwards to runTask, which reads the MsgObj
 * and Messenger from the base class and hands both to DropBoxService.searchFiles.
 */
package com.teltario.service.cloudstorage.dropbox;

import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.DebugLog;
import com.teltario.service.cloudstorage.common.MsgObj;

class SearchFileAsyncTask extends CloudTask {

  /**
   * Final reference set once by the constructor and used by every runTask call.
   */
  final DropBoxService service;

  public SearchFileAsyncTask(DropBoxService dropboxservice, MsgObj msgobj, Messenger messenger)
  {
      super(msgobj, messenger);
  	  service = dropboxservice;
  }

  protected Void runTask(Object... aobj)
  {
      DebugLog.logVerboseIf("DropBoxService", "DropBoxService : start SearchFileAsyncTask", true);
      MsgObj msgobj = getMsgObj();
      Messenger messenger = getMessenger();
      // The search terms are read from msgobj by the service; nothing here parses them.
      service.searchFiles(msgobj, messenger);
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
      DebugLog.logVerboseIf("DropBoxService", "DropBoxService : end SearchFileAsyncTask", true);
      super.onPostExecute(obj);
  }
}
