/*
 * Gives each storage volume a display name and an icon. A null path, or the primary external
 * storage directory, counts as internal storage and gets the app's internal-storage name and the
 * first icon. Any other path is named after the StorageVolume that holds it, or after its last
 * folder, and gets the second icon. One instance per process is shared.
 */
package com.teltario.filemanager.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.teltario.filemanager.R;

import java.io.File;

/**
 * Names and icons of the storage volumes.
 */
public class StorageResources {

    private static StorageResources sInstance;

    private final Context context;

    private StorageResources(Context context) {
        // Keeping the application context means the shared instance holds on to no caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized StorageResources getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StorageResources(context);
        }
        return sInstance;
    }

    private boolean isInternal(String path) {
        // A null path is taken as internal storage, so callers without a path get the internal
        // name and icon.
        return path == null || path.equals(Environment.getExternalStorageDirectory().getPath());
    }

    /** The volume's name, followed by the size text in brackets when there is one. */
    public String getStorageName(String path, String sizeText) {
        String name;
        if (isInternal(path)) {
            name = context.getString(R.string.internal_storage_name);
        } else {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = storageManager.getStorageVolume(new File(path));
            // When no volume holds the path, its last folder names it, e.g. "/mnt/usb" gives
            // "usb".
            name = volume != null ? volume.getDescription(context) : new File(path).getName();
        }
        return sizeText == null ? name : name + " (" + sizeText + ")";
    }

    /** From the given icon array: the first icon for internal storage, the second for others. */
    public Drawable getStorageIcon(String path, int arrayRes) {
        TypedArray icons = context.getResources().obtainTypedArray(arrayRes);
        // Math.min keeps a one-icon array at index 0 for other volumes too, so index 1 is read
        // only when it exists.
        Drawable icon = icons.getDrawable(isInternal(path) ? 0 : Math.min(1, icons.length() - 1));
        icons.recycle();
        return icon;
    }
}
