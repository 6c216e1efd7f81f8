/*
 * Tells every cloud service which storage paths have gone away when media is ejected or unmounted.
 * An eject passes the single path of the volume named in the broadcast. An unmount scans all
 * volumes known to the StorageManager and passes each one not in the mounted state. Mount
 * broadcasts are only logged.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.teltario.service.cloudstorage.common.StorageVolumeHelper;

import java.util.ArrayList;

class SdcardReceiver extends BroadcastReceiver {
    final DownloadAndUploadManager manager;

    /**
     * Only manager.context is used, as the context handed to each service.
     */
    SdcardReceiver(DownloadAndUploadManager xxxManager) {
        super();
        manager = xxxManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(DownloadAndUploadManager.DEBUG) {
            Log.d("DownloadAndUploadManager", (new StringBuilder("mSdcardReceiver intent.getAction():")).append(intent.getAction()).toString());
        }
        if(intent.getAction().equals("android.intent.action.MEDIA_EJECT")) {
            // If reading the volume or its path throws, the list stays empty but the services are
            // still notified below.
            ArrayList<String> ejectedPaths = new ArrayList<String>();
            try {
                Object volume = intent.getParcelableExtra(StorageVolumeHelper.EXTRA_STORAGE_VOLUME);
                String path = StorageVolumeHelper.getPath(volume);
                if(DownloadAndUploadManager.DEBUG) {
                    Log.d("DownloadAndUploadManager", (new StringBuilder("get ACTION_MEDIA_EJECT path:")).append(path).toString());
                }
                ejectedPaths.add(path);
            }
            catch (Exception e) {
                Log.e("DownloadAndUploadManager", (new StringBuilder("ACTION_MEDIA_EJECT isRemoveGroup exception:")).append(e.toString()).toString());
            }
            ArrayList services = CloudServices.getAllServices();
            // Each entry of CloudServices.getAllServices is cast to CloudBase and receives the
            // same list.
            for(int i = 0; i < services.size(); i++) {
                CloudBase service = (CloudBase)services.get(i);
                service.onStorageRemoved(manager.context, ejectedPaths);
            }

        }	else if(intent.getAction().equals("android.intent.action.MEDIA_UNMOUNTED")) {
			ArrayList<String> pathArrary = new ArrayList<String>();
            
			try {
				if(DownloadAndUploadManager.DEBUG) {
					// The broadcast's volume is read here only for the debug log; the paths passed
					// on come from the scan below.
					Object volume = intent.getParcelableExtra(StorageVolumeHelper.EXTRA_STORAGE_VOLUME);
					Log.d("DownloadAndUploadManager", (new StringBuilder("get ACTION_MEDIA_UNMOUNTED path:")).append(StorageVolumeHelper.getPath(volume)).toString());
				}

				// A null StorageManager leaves the list empty.
				StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				if(sm != null) {						
					Object[] storageVolume = StorageVolumeHelper.getVolumeList(sm);
					if(storageVolume != null && storageVolume.length > 0) {

						for(int i=0; i<storageVolume.length; i++ ){
							if(DownloadAndUploadManager.DEBUG) {
								Log.d("DownloadAndUploadManager", "storageVolume[i]:"+storageVolume[i]);
							}
							String itemStr = StorageVolumeHelper.getPath(storageVolume[i]);
							if(itemStr != null) {
								// Any state other than Environment.MEDIA_MOUNTED counts as
								// removed. Example: with internal storage mounted and an SD card
								// unmounted, only the card's path is collected.
								if(StorageVolumeHelper.getVolumeState(sm, itemStr).equals(Environment.MEDIA_MOUNTED)) {
									if(DownloadAndUploadManager.DEBUG) {
										Log.d("DownloadAndUploadManager", itemStr+" is mounted");
									}
								} else {							
									if(DownloadAndUploadManager.DEBUG) {
										Log.d("DownloadAndUploadManager", itemStr+" is unmounted");
									}
									pathArrary.add(itemStr); //unmounted path
								}
							} else {
								Log.e("DownloadAndUploadManager", "StorageVolumeHelper.getPath not found");
							}
						}
					} else {
						// When the volume list is null or empty, the broadcast's own volume path
						// is used instead.
						Object volume = intent.getParcelableExtra(StorageVolumeHelper.EXTRA_STORAGE_VOLUME);
						String path = StorageVolumeHelper.getPath(volume);
						Log.d("DownloadAndUploadManager", "storageVolume == null || storageVolume.length == 0, unmounted path:"+path);
						pathArrary.add(path); //unmounted path
					}
				}
        } catch(Exception e) {
            // An exception during the scan keeps the paths collected so far, and they are still
            // sent to the services.
            Log.e("DownloadAndUploadManager", (new StringBuilder("ACTION_MEDIA_UNMOUNTED isRemoveGroup exception:")).append(e.toString()).toString());
        }
			ArrayList services = CloudServices.getAllServices();
			
			for(int i = 0; i < services.size(); i++) {
				CloudBase service = (CloudBase)services.get(i);
				service.onStorageRemoved(manager.context, pathArrary);
        }
    } else if(intent.getAction().equals("android.intent.action.MEDIA_MOUNTED")) {
			if(DownloadAndUploadManager.DEBUG) {
				Log.d("DownloadAndUploadManager", "get ACTION_MEDIA_MOUNTED");
			}

		}
    }
}
