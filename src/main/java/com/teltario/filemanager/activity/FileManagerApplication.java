package com.teltario.filemanager.activity;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;

import java.util.ArrayList;

/**
 * The file manager's application: a process-wide context, the storage volumes of the device and
 * the network state. The volume list and the file list are parallel: one index, one volume.
 */
public class FileManagerApplication extends Application implements androidx.work.Configuration.Provider {

    private static Context appContext;

    private final ArrayList<Object> storageVolumes = new ArrayList<Object>();
    private VFile[] storageFiles = new VFile[0];
    private StorageStateObservable storageStateObservable;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Lets components that may start before the application (a content provider) set the context.
     */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        updateStorageVolumes();
        storageStateObservable = new StorageStateObservable(this);
    }

    /** Tells its observers of each volume mounted, unmounted or ejected (a Bundle: KEY_EVENT, KEY_PATH). */
    public StorageStateObservable getStorageStateObservable() {
        return storageStateObservable;
    }

    public StorageManager getStorageManager() {
        return (StorageManager) getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Reads the volumes again from the storage manager; a volume without a path is left out.
     */
    public synchronized void updateStorageVolumes() {
        storageVolumes.clear();
        ArrayList<VFile> files = new ArrayList<VFile>();
        StorageManager storageManager = getStorageManager();
        if (storageManager != null) {
            for (StorageVolume volume : storageManager.getVolumeList()) {
                String path = StorageVolumeHelper.getPath(volume);
                if (path != null) {
                    storageVolumes.add(volume);
                    files.add(new LocalVFile(path));
                }
            }
        }
        storageFiles = files.toArray(new VFile[files.size()]);
    }

    public synchronized ArrayList<Object> getStorageVolumes() {
        return new ArrayList<Object>(storageVolumes);
    }

    public synchronized VFile[] getStorageFiles() {
        return storageFiles.clone();
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** WorkManager (the periodic file check) starts on first use with its default settings. */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }
}
