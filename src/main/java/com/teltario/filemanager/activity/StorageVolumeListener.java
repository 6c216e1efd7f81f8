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

  StorageVolumeListener(StorageStateObservable paramStorageStateObservable)
  {
    this.observable = paramStorageStateObservable;
  }

  @Override
  public void onStorageStateChanged(String paramString1, String paramString2, String paramString3)
  {
    Log.d("VolumeStateObserver", "onStorageStateChanged");
  }

  @Override
  public void onVolumeStateChanged(VolumeInfo paramVolumeInfo, int paramInt1, int paramInt2)
  {
    Log.d("VolumeStateObserver", "onVolumeStateChanged");
    // The volume list is refreshed before observers are notified, so they see the new state.
    this.observable.application.updateStorageVolumes();
    String str1 = VolumeUtils.stateToString(paramInt2);
    String str2 = null;
    File localFile = VolumeUtils.getVolumePath(paramVolumeInfo);
    if (localFile != null)
    {
      str2 = localFile.getAbsolutePath();
      try
      {
        // The canonical path is preferred. If it fails, the absolute path is kept.
        str2 = localFile.getCanonicalPath();
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Only mounted, unmounted and ejecting are forwarded. Every other state sends nothing. The
    // eject action comes only from here, since the broadcast filter does not include it.
    if (str1.equals("mounted"))
    {
      this.observable.notifyVolumeEvent(str2, "android.intent.action.MEDIA_MOUNTED");
      return;
    }
    if (str1.equals("unmounted"))
    {
      this.observable.notifyVolumeEvent(str2, "android.intent.action.MEDIA_UNMOUNTED");
      return;
    }
    if (str1.equals("ejecting"))
    {
      this.observable.notifyVolumeEvent(str2, "android.intent.action.MEDIA_EJECT");
      return;
    }
  }
}
