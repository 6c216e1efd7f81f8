/*
 * Holds shared constants: the external storage root, a DataProvider cache directory under this
 * package's Android/data folder, and lowercase, dot-prefixed file extension lists for images,
 * videos and audio.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.os.Environment;

public interface DataProviderConstants {
    String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * Computed once when the interface is initialised, giving "<external
     * root>/Android/data/com.teltario.service.cloudstorage/cache/DataProvider".
     */
    String cacheDir =
            String.format("%s/Android/data/%s/cache/DataProvider",
                          externalStorageDir, "com.teltario.service.cloudstorage");

    String[] imageExtensions = {
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff", ".mpo", ".jps"
    };

    String[] videoExtensions = {
            ".mp4", ".avi", ".3gp", ".m4v", ".flv", ".wmv", ".3g2", ".rmvb"
    };

    String[] audioExtensions = {
            ".mp3", ".wma", ".m4a", ".aac", ".ogg", ".amr", ".mid", ".midi", ".wav", ".wave", ".3gpp"
    };
}
