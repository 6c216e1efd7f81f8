/*
 * Turns storage mount changes into java.util.Observable notifications. Events arrive two ways: a
 * broadcast receiver registered for media mount actions, and a StorageEventListener whose volume
 * callbacks call notifyVolumeEvent. Each notification carries a Bundle with the action and, when
 * known, the volume path.
 */
package com.teltario.filemanager.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;

import com.teltario.filemanager.utility.StorageUtils;

import java.util.Observable;

public class StorageStateObservable extends Observable
{
  FileManagerApplication application;
  public BroadcastReceiver mediaReceiver = new StorageBroadcastReceiver(this);
  private StorageEventListener storageListener = new StorageVolumeListener(this);
  StorageManager storageManager;

  /**
   * Private, so no instance can be built without the application used for registration.
   */
  private StorageStateObservable()
  {
  }

  public StorageStateObservable(FileManagerApplication application)
  {
    this.application = application;
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
    filter.addAction("android.intent.action.MEDIA_MOUNTED");
    // Media intents carry a file URI, and a filter with no data scheme would not match them.
    filter.addDataScheme("file");
    application.registerReceiver(this.mediaReceiver, filter);
    this.storageManager = this.application.getStorageManager();
    // Without a storage manager, only the broadcasts are received.
    if (this.storageManager != null)
      StorageUtils.registerListener(this.storageManager, this.storageListener);
  }

  final void notifyVolumeEvent(String path, String action)
  {
    // Observable ignores notifyObservers unless setChanged is called first.
    setChanged();
    Bundle event = new Bundle();
    event.putString("KEY_EVENT", action);
    // Observers must cope with a missing KEY_PATH when the volume path is unknown.
    if (path != null)
      event.putString("KEY_PATH", path);
    notifyObservers(event);
  }
}
