/*
 * Builds bitmaps for file thumbnails. getApkIcon reads an APK archive's declared icon through a
 * Resources object over the archive's assets. decodeScaledBitmap decodes an image file at a
 * reduced sample size so it fits a requested box. Both return null when nothing can be decoded.
 */
package com.teltario.filemanager.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class IconUtility {
    public static Bitmap getApkIcon(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        Bitmap returnBitmap = null;

        // Flags 0 asks only for basic package data; null means the file could not be parsed as a
        // package, and the method returns null.
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(filePath, 0);
        if (pkgInfo != null) {
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            AssetManager am = MimeTypes.getAssetManager(filePath);
            if (am != null) {
                Resources res = context.getResources();
                // Pairs the archive's assets with this device's display metrics and configuration,
                // so the icon id resolves for the current density.
                Resources newRes = new Resources(am, res.getDisplayMetrics(), res.getConfiguration());
                // An icon id of 0 means the package declares no icon, and the result stays null.
                if (appInfo.icon > 0) {
                    returnBitmap = BitmapFactory.decodeResource(newRes, appInfo.icon);
                }
                // Closed only after decoding, since newRes reads through this asset manager.
                am.close();
            }
        }
        return returnBitmap;
    }
    public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the image dimensions and allocates no pixels.
        opts.inJustDecodeBounds = true;

        // Calculate inSampleSize
        BitmapFactory.decodeFile(path, opts);
        // If we couldn't decode the image, don't bother creating a thumbnail
        if (opts.outHeight > 0 && opts.outWidth > 0) {
            int outWidth = opts.outWidth;
            int outHeight = opts.outHeight;
            opts.inSampleSize = 1;

            // Uses integer division: 4000x3000 into a 1000x1000 box stops at 4 (1000x750). A
            // requested size of 0 keeps the loop going until the sample size exceeds that
            // dimension.
            while (opts.outWidth / opts.inSampleSize > reqWidth || opts.outHeight / opts.inSampleSize > reqHeight) {
                opts.inSampleSize++;
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.decodeFile(path, opts);
            // The second bounds pass reports the scaled size. If a sample above 1 left the width
            // or height unchanged, the full decode is skipped and null is returned.
            if(opts.inSampleSize > 1 && (outWidth == opts.outWidth || outHeight == opts.outHeight)) {
                Log.d("IconUtility", "set " + path + " thumbnail = null");
                return bitmap;
            }
            opts.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(path, opts);
        }

        return bitmap;
    }
}
