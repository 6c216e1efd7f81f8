package com.teltario.filemanager.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.teltario.filemanager.R;

/**
 * Browse state of the file list (folder depth, list mode, hints), the user's consent to network
 * use, and the paste progress notification.
 */
public class AppSettings {

    /** Preference that holds the user's consent to use the network. */
    public static final String KEY_NETWORK_ALLOWED = "network_allowed";

    private static final String PASTE_CHANNEL_ID = "paste";
    private static final int PASTE_NOTIFICATION_ID = 1;

    /** While true, a finished paste leaves the list as it is (the paste runs in the background). */
    public static boolean pasteInBackground = false;

    private static AppSettings sInstance;

    private boolean enabled = false;
    private boolean hintDisabled = false;
    private int folderDepth = 0;

    private AppSettings() {
    }

    public static synchronized AppSettings getInstance() {
        if (sInstance == null) {
            sInstance = new AppSettings();
        }
        return sInstance;
    }

    /** Back to the plain browse state when another storage is opened. */
    public void reset() {
        enabled = false;
        hintDisabled = false;
        folderDepth = 0;
    }

    /** True while the file list must show as a list rather than a grid. */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHintDisabled() {
        return hintDisabled;
    }

    public void setFolderDepth(int depth) {
        folderDepth = depth;
    }

    /** The user's stored consent to network use; allowed unless it was turned off. */
    public boolean isNetworkAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NETWORK_ALLOWED, true);
    }

    /**
     * True when one of the checked files is a folder (unless folders are allowed) or a remote
     * file (type 3, unless remote files are allowed): the action then carries a hint.
     */
    public static boolean needsTitleHint(VFile[] files, boolean allowFolders, boolean allowRemote) {
        if (files == null) {
            return false;
        }
        for (VFile file : files) {
            if (file == null || !file.isChecked()) {
                continue;
            }
            if ((!allowFolders && file.isDirectory()) || (!allowRemote && file.getVFileType() == 3)) {
                return true;
            }
        }
        return false;
    }

    public static void setTitleWithHint(MenuItem item, String title) {
        item.setTitle(title + " *");
    }

    /** Shows the paste progress; sizes are in KiB. */
    public static void updatePasteNotification(String fileName, int totalKb, int copiedKb, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(PASTE_CHANNEL_ID,
                    context.getString(R.string.paste_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, PASTE_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(fileName)
                .setContentText(FileSizeFormatter.formatSize(context, copiedKb * 1024.0, 2) + " / "
                        + FileSizeFormatter.formatSize(context, totalKb * 1024.0, 2))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(totalKb, Math.min(copiedKb, totalKb), false);
        manager.notify(PASTE_NOTIFICATION_ID, builder.build());
    }

    public static void clearPasteNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PASTE_NOTIFICATION_ID);
    }

    /** A paste has ended: it no longer runs in the background and its notification goes. */
    public static void clearPasteState(Context context) {
        pasteInBackground = false;
        clearPasteNotification(context);
    }
}
