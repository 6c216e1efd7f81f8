package com.teltario.filemanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.VFile;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the icons of list rows: an image file shows a small decoded copy of itself, kept in a cache
 * by path, a folder or another file its kind's icon.
 */
public class FileListAdapter2 {
    private static final int THUMBNAIL_SIZE = 96;

    private final Context context;
    private final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    public FileListAdapter2(Context context, boolean remote) {
        this.context = context;
    }

    /** Sets the row's icon; an image is decoded once, when decode is set. */
    public void loadThumbnail(VFile file, ImageView icon, boolean decode) {
        Bitmap bitmap = decode && file.isFile() ? thumbnailOf(file) : null;
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(file.isDirectory() ? R.drawable.file_list_folder : R.drawable.file_list_file);
        }
    }

    private synchronized Bitmap thumbnailOf(VFile file) {
        String path = file.getAbsolutePath();
        if (bitmapCache.containsKey(path)) {
            return bitmapCache.get(path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Bitmap bitmap = null;
        if (options.outWidth > 0 && options.outHeight > 0) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        bitmapCache.put(path, bitmap);
        return bitmap;
    }

    public synchronized void clearCache() {
        bitmapCache.clear();
    }
}
