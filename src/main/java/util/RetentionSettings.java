/*
 * Keeps three timestamps in the private "retention" preferences through one shared instance. Each
 * is read with a default the caller gives and written with apply. canScanStorage checks the mount
 * state of the primary external volume before a scan. The class stores whatever values callers
 * pass and neither converts nor checks them.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

/**
 * What the file check remembers between its runs, in seconds since the epoch: when large and recent
 * files were last checked and when it last notified.
 */
public class RetentionSettings {
    private static final String PREFS = "retention";
    private static final RetentionSettings INSTANCE = new RetentionSettings();

    public static RetentionSettings getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The storage can be scanned while it is mounted. */
    public boolean canScanStorage(Context context) {
        // getStorageVolume returns null when the path lies on no known volume, and the next line
        // handles that case.
        StorageVolume volume = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE))
                .getStorageVolume(Environment.getExternalStorageDirectory());
        // Only MEDIA_MOUNTED counts, so a read-only, unmounted or shared volume gives false.
        return volume != null && Environment.MEDIA_MOUNTED.equals(volume.getState());
    }

    public long getLargeFileCheckTime(Context context, long defaultValue) {
        return prefs(context).getLong("large_file_check_time", defaultValue);
    }

    public void setLargeFileCheckTime(Context context, long time) {
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value, so an immediate read sees it.
        prefs(context).edit().putLong("large_file_check_time", time).apply();
    }

    public long getRecentFileCheckTime(Context context, long defaultValue) {
        return prefs(context).getLong("recent_file_check_time", defaultValue);
    }

    public void setRecentFileCheckTime(Context context, long time) {
        prefs(context).edit().putLong("recent_file_check_time", time).apply();
    }

    /**
     * Lets callers tell that no notify time was ever stored without picking a sentinel default for
     * getLastNotifyTime.
     */
    public boolean hasLastNotifyTime(Context context) {
        return prefs(context).contains("last_notify_time");
    }

    public long getLastNotifyTime(Context context, long defaultValue) {
        return prefs(context).getLong("last_notify_time", defaultValue);
    }

    public void setLastNotifyTime(Context context, long time) {
        prefs(context).edit().putLong("last_notify_time", time).apply();
    }
}
