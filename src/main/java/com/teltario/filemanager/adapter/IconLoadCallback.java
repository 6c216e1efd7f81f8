package com.teltario.filemanager.adapter;

import android.graphics.Bitmap;

import com.teltario.filemanager.utility.FileInfo;

/**
 * Hears, on the main thread, of a file's icon decoded (IconDecodeHandler) or of its info loaded
 * (InfoLoader); each caller takes the one it asked for.
 */
public interface IconLoadCallback {
    default void onIconLoaded(Bitmap bitmap) {
    }

    default void onInfoLoaded(FileInfo info) {
    }
}
