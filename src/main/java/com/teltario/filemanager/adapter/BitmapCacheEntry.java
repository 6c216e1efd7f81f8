/*
 * Pairs a decoded bitmap with its file's last-modified time; the icon handler stores these in the
 * adapter's bitmap cache.
 */
package com.teltario.filemanager.adapter;

import android.graphics.Bitmap;

class BitmapCacheEntry {
	Bitmap bitmap = null;
	long   lastModified = -1l;
	
	final FileListAdapter2 adapter;
    public BitmapCacheEntry(FileListAdapter2 _adapter, Bitmap _bitmap, long _lastModified) {
    	adapter      = _adapter;
        bitmap       = _bitmap;
        lastModified = _lastModified;
    }
}
