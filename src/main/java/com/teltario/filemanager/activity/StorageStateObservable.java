package com.teltario.filemanager.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;

import com.teltario.filemanager.utility.StorageUtils;

import java.util.Observable;

/**
 * Turns mount broadcasts and volume callbacks into one observer event carrying a Bundle.
 */
public class StorageStateObservable extends Observable
{
  FileManagerApplication application;
  public BroadcastReceiver mediaReceiver = new StorageBroadcastReceiver(this);
  private StorageEventListener storageListener = new StorageVolumeListener(this);
  StorageManager storageManager;

  /**
   * Registers nothing, so an instance built this way never reports events.
   */
  private StorageStateObservable()
  {
  }

  public StorageStateObservable(FileManagerApplication paramFileManagerApplication)
  {
    this.application = paramFileManagerApplication;
    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
    localIntentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
    // Media broadcasts carry file URIs. Without this scheme the filter would not match them.
    localIntentFilter.addDataScheme("file");
    paramFileManagerApplication.registerReceiver(this.mediaReceiver, localIntentFilter);
    this.storageManager = this.application.getStorageManager();
    // With no storage manager, only the broadcast receiver reports changes.
    if (this.storageManager != null)
      StorageUtils.registerListener(this.storageManager, this.storageListener);
  }

  final void notifyVolumeEvent(String paramString1, String paramString2)
  {
    // Observable ignores notifyObservers unless setChanged was called first.
    setChanged();
    Bundle localBundle = new Bundle();
    localBundle.putString("KEY_EVENT", paramString2);
    // KEY_EVENT is always present. KEY_PATH is present only when a path is known.
    if (paramString1 != null)
      localBundle.putString("KEY_PATH", paramString1);
    notifyObservers(localBundle);
  }
}
