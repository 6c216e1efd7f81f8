package com.teltario.filemanager.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a media mount or unmount broadcast on to the observers, with the volume's path.
 */
class StorageBroadcastReceiver extends BroadcastReceiver
{
  final StorageStateObservable observable;

  StorageBroadcastReceiver(StorageStateObservable observable)
  {
    this.observable = observable;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // As the volume listener does: the volume list first, then the observers.
    this.observable.application.updateStorageVolumes();
    this.observable.notifyVolumeEvent(intent.getData().getPath(), intent.getAction());
  }
}
