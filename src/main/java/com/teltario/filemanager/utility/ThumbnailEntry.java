/*
 * Pairs a thumbnail bitmap with a long timestamp in public, mutable fields.
 */
package com.teltario.filemanager.utility;

import android.graphics.Bitmap;

public class ThumbnailEntry {
    public Bitmap bitmap;
    public long timestamp;

    public ThumbnailEntry(Bitmap bitmap, long timestamp) {
        this.bitmap = bitmap;
        this.timestamp = timestamp;
    }
}
