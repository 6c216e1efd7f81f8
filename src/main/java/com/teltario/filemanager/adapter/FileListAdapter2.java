package com.teltario.filemanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.utility.MimeUtils;
import com.teltario.filemanager.utility.VFile;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the icons of list rows: an image file shows a small decoded copy of itself, decoded on the
 * decode thread and kept in a cache by path, a folder or another file its kind's icon.
 * IconDecodeHandler shows a decoded copy while the row's icon still has the file's path as its tag.
 */
public class FileListAdapter2 {
    private static final int THUMBNAIL_SIZE = 96;

    private final Context context;
    /** Written under FileListAdapter2.class. */
    final Map<String, BitmapCacheEntry> bitmapCache = new HashMap<String, BitmapCacheEntry>();
    final Object decodeLock = new Object();
    Thread decodeThread;
    private final IconRequestStack requests = new IconRequestStack(this);
    private final Handler handler = new Handler(Looper.getMainLooper(), new IconDecodeHandler(this));

    public FileListAdapter2(Context context, boolean remote) {
        this.context = context;
    }

    /** Sets the row's icon; an image is decoded once, when decode is set. */
    public void loadThumbnail(VFile file, ImageView icon, boolean decode) {
        icon.setBackground(null);
        icon.setImageResource(file.isDirectory() ? R.drawable.file_list_folder : R.drawable.file_list_file);
        if (!decode || !file.isFile() || !String.valueOf(MimeUtils.getMimeType(file.getName())).startsWith("image/")) {
            return;
        }
        BitmapCacheEntry entry;
        synchronized (FileListAdapter2.class) {
            entry = bitmapCache.get(file.getAbsolutePath());
        }
        if (entry != null && entry.lastModified == file.lastModified()) {
            icon.setBackground(new BitmapDrawable(context.getResources(), entry.bitmap));
            icon.setImageBitmap(null);
            return;
        }
        IconRequest request = new IconRequest(this);
        request.file = file;
        request.imageView = icon;
        synchronized (decodeLock) {
            requests.push(request);
            startDecodeThread();
        }
    }

    /**
     * Starts the decode thread unless one runs; it decodes the newest request first, sends each
     * copy to the handler (0) and ends when none is left. A failed decode sends 1, and the handler
     * starts another thread. Called under decodeLock.
     */
    void startDecodeThread() {
        if (decodeThread != null) {
            return;
        }
        decodeThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    IconRequest request;
                    synchronized (decodeLock) {
                        if (requests.isEmpty()) {
                            decodeThread = null;
                            return;
                        }
                        request = requests.pop();
                    }
                    try {
                        request.bitmap = thumbnailOf(request.file.getAbsolutePath());
                    } catch (RuntimeException | OutOfMemoryError e) {
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    if (request.bitmap != null) {
                        handler.obtainMessage(0, request).sendToTarget();
                    }
                }
            }
        }, "Decode-Thread");
        decodeThread.start();
    }

    private static Bitmap thumbnailOf(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Bitmap bitmap = null;
        if (options.outWidth > 0 && options.outHeight > 0) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        return bitmap;
    }

    public void clearCache() {
        synchronized (FileListAdapter2.class) {
            bitmapCache.clear();
        }
    }
}
