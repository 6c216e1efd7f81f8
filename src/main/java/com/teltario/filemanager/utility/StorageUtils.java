package com.teltario.filemanager.utility;

import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;

/**
 * The storage manager's hidden calls.
 */
public class StorageUtils {

    /** The listener hears each volume's state changes from then on. */
    public static void registerListener(StorageManager storageManager, StorageEventListener listener) {
        storageManager.registerListener(listener);
    }
}
