package com.teltario.filemanager.utility;

import android.content.res.AssetManager;
import android.os.storage.StorageManager;

import com.teltario.service.cloudstorage.common.StorageVolumeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own MIME table, storage volume state and path, and the assets of an APK file.
 */
public class MimeTypes {

    /**
     * The document types by extension, named as the document grouper names them, so that a type
     * and an extension put a file in the same group.
     */
    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        TYPES.put("txt", "text/plain");
        TYPES.put("doc", "application/msword");
        TYPES.put("docx", "application/msword");
        TYPES.put("ppt", "application/vnd.ms-powerpoint");
        TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        TYPES.put("pdf", "application/pdf");
        TYPES.put("xls", "application/vnd.ms-excel");
        TYPES.put("xlsx", "application/vnd.ms-excel");
    }

    /** Null when the name has no extension or the table lacks it. */
    public static String getMimeTypeFromFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? null : TYPES.get(fileName.substring(dot + 1));
    }

    /**
     * State of a StorageVolume, or of the volume that holds a path given as a String
     * (MEDIA_UNKNOWN when no volume holds it).
     */
    public static String getVolumeState(StorageManager storageManager, Object volumeOrPath) {
        if (volumeOrPath instanceof String) {
            return storageManager.getVolumeState((String) volumeOrPath);
        }
        return StorageVolumeHelper.getState(volumeOrPath);
    }

    public static String getVolumePath(Object storageVolume) {
        return StorageVolumeHelper.getPath(storageVolume);
    }

    /** The assets of an APK file, or null when the file can't be added. */
    public static AssetManager getAssetManager(String apkPath) {
        AssetManager assetManager = new AssetManager();
        if (assetManager.addAssetPath(apkPath) == 0) {
            assetManager.close();
            return null;
        }
        return assetManager;
    }
}
