package com.teltario.filemanager.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.core.os.ConfigurationCompat;

import com.teltario.filemanager.R;
import com.teltario.filemanager.dialog.OpenWithTypeDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * General file helpers: size texts and sums, opening files in other apps, file URIs, the saved
 * sort order, failure reports, canonical paths and write permission.
 */
public class FileSizeFormatter {

    private static final String TAG = "FileSizeFormatter";

    /** Preference that holds the sort type chosen in the sort dialog. */
    public static final String KEY_SORT_TYPE = "sort_type";

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /** Total size of a file or folder tree. */
    public static class SizeInfo {
        public long size;
    }

    public static class PermissionResult {
        public final boolean granted;

        PermissionResult(boolean granted) {
            this.granted = granted;
        }
    }

    /** Bytes in 1024 steps with the given number of decimals, e.g. 1536 and 2 give "1.50 KB". */
    public static String formatSize(Context context, double bytes, int precision) {
        return format(ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0), bytes, precision);
    }

    private static String format(Locale locale, double bytes, int precision) {
        int unit = 0;
        while (Math.abs(bytes) >= 1024 && unit < UNITS.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return String.format(locale, "%." + precision + "f %s", bytes, UNITS[unit]);
    }

    /** The capacity of the storage that holds the folder, e.g. "64 GB". */
    public static String getSizeText(VFile dir) throws IOException {
        return format(Locale.getDefault(), new File(getCanonicalPath(dir)).getTotalSpace(), 0);
    }

    public static SizeInfo getSizeInfo(VFile file) {
        SizeInfo info = new SizeInfo();
        addSize(file, info);
        return info;
    }

    private static void addSize(File file, SizeInfo info) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addSize(child, info);
                }
            }
        } else {
            info.size += file.length();
        }
    }

    public static long getTotalSize(VFile[] files) {
        long total = 0;
        for (VFile file : files) {
            total += getSizeInfo(file).size;
        }
        return total;
    }

    /** The space the file or folder takes once it is put on the given storage. */
    public static long calculateSize(VFile file, boolean external) {
        return getSizeInfo(file).size;
    }

    public static String getCanonicalPath(File file) throws IOException {
        return file.getCanonicalPath();
    }

    /** Granted when the file, or the nearest folder above it that exists, can be written. */
    public static PermissionResult checkPermission(VFile file) {
        File target = file.getAbsoluteFile();
        while (target != null && !target.exists()) {
            target = target.getParentFile();
        }
        return new PermissionResult(target != null && target.canWrite());
    }

    public static void reportFailure(Long code, File target) {
        Log.e(TAG, "operation failed (" + code + "): " + target.getPath());
    }

    public static void saveSortOrder(Context context, int sortType) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_SORT_TYPE, sortType).apply();
    }

    /** A content URI through the app's FileProvider, or a plain file URI. */
    public static Uri getUri(Context context, VFile file, String mimeType, boolean contentUri) {
        if (contentUri) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /** The type from the app's table first, then the platform's by extension; null if unknown. */
    static String getMimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String type = MimeTypes.getMimeTypeFromFileName(name);
        if (type == null) {
            int dot = name.lastIndexOf('.');
            type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        }
        return type;
    }

    public static void openFile(Activity activity, VFile file, boolean chooser, boolean grantWrite) {
        openFile(activity, file, chooser, grantWrite, false);
    }

    /**
     * Views the file in another app. A file of unknown type, or one that no app takes, is offered
     * in the open-as dialog (text, image, audio, video).
     */
    public static void openFile(Activity activity, VFile file, boolean chooser, boolean grantWrite, boolean newTask) {
        String type = getMimeType(file);
        if (type != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getUri(activity, file, type, true), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | (grantWrite ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0)
                    | (newTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0));
            try {
                activity.startActivity(chooser ? Intent.createChooser(intent, file.getName()) : intent);
                return;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no app views " + type);
            }
        }
        OpenWithTypeDialog.newInstance(file).show(activity.getFragmentManager(), "OpenWithTypeDialog");
    }

    /** Sends the files to an app the user picks: one file as ACTION_SEND, several as ACTION_SEND_MULTIPLE. */
    public static void shareFiles(Activity activity, VFile[] files) {
        if (files.length == 0) {
            return;
        }
        // One type when all files share it, else any type.
        String type = getMimeType(files[0]);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (VFile file : files) {
            String other = getMimeType(file);
            if (type == null || other == null || !type.equals(other)) {
                type = "*/*";
            }
            uris.add(getUri(activity, file, other, true));
        }
        Intent intent = new Intent(files.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(type);
        if (files.length == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Views the first file, handing the others on with it so that the viewer can page through. */
    public static void openFiles(Activity activity, VFile[] files, boolean chooser) {
        if (files.length == 1) {
            openFile(activity, files[0], chooser, false);
            return;
        }
        // One type when all files share it, else any type.
        String type = getMimeType(files[0]);
        for (VFile file : files) {
            String other = getMimeType(file);
            if (type == null || other == null || !type.equals(other)) {
                type = "*/*";
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(activity, files[0], type, true), type);
        ClipData clip = ClipData.newRawUri(files[0].getName(), getUri(activity, files[0], type, true));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(getUri(activity, files[i], type, true)));
        }
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(chooser ? Intent.createChooser(intent, null) : intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(activity, R.string.open_fail);
        }
    }
}
