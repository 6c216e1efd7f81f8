/*
 * Republishes volume state changes through the owning StorageStateObservable, using the MEDIA_*
 * broadcast action names as event values. onVolumeStateChanged refreshes the application's volume
 * list, resolves the volume's path, and notifies only for mounted, unmounted and ejecting states.
 */
package com.teltario.filemanager.activity;

import android.os.storage.StorageEventListener;
import android.os.storage.VolumeInfo;
import android.util.Log;

import com.teltario.service.cloudstorage.common.VolumeUtils;

import java.io.File;
import java.io.IOException;

class StorageVolumeListener extends StorageEventListener
{
  final StorageStateObservable observable;

  StorageVolumeListener(StorageStateObservable observable)
  {
    this.observable = observable;
  }

  @Override
  public void onStorageStateChanged(String path, String oldState, String newState)
  {
    // Only logs; path-based state changes send no notification.
    Log.d("VolumeStateObserver", "onStorageStateChanged");
  }

  @Override
  public void onVolumeStateChanged(VolumeInfo volume, int oldState, int newState)
  {
    Log.d("VolumeStateObserver", "onVolumeStateChanged");
    // Volumes are refreshed first, and for every state, including ones that then send no event.
    this.observable.application.updateStorageVolumes();
    String state = VolumeUtils.stateToString(newState);
    String path = null;
    File volumeDir = VolumeUtils.getVolumePath(volume);
    if (volumeDir != null)
    {
      path = volumeDir.getAbsolutePath();
      try
      {
        // The canonical path is preferred; if resolving it fails, the absolute path set above is
        // kept.
        path = volumeDir.getCanonicalPath();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Any other state sends nothing; a null path still notifies, just without KEY_PATH.
    if (state.equals("mounted"))
    {
      this.observable.notifyVolumeEvent(path, "android.intent.action.MEDIA_MOUNTED");
      return;
    }
    if (state.equals("unmounted"))
    {
      this.observable.notifyVolumeEvent(path, "android.intent.action.MEDIA_UNMOUNTED");
      return;
    }
    if (state.equals("ejecting"))
    {
      this.observable.notifyVolumeEvent(path, "android.intent.action.MEDIA_EJECT");
      return;
    }
  }
}
