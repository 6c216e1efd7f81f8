/*
 * Runs a daily background storage check and may post a single notification pointing to the storage
 * analyzer, either for many large files or for a large amount of recently modified data.
 * scheduleIfNeeded reads the state of the unique work and calls schedule or cancelCheckWork to
 * bring the periodic job in line with the two notification preferences. When WorkManager runs
 * doWork, it checks the feature flag and storage permissions and then lets
 * showNotificationIfNeeded scan and notify. Check and notify times are kept in RetentionSettings
 * as seconds, and isCheckDue holds back a new notification until two days after the last one.
 */
package com.teltario.filemanager.work;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltario.filemanager.R;
import com.teltario.filemanager.activity.StorageAnalyzerActivity;

import config.FeatureFlags;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.work.PeriodicWorkRequest;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;

import storage.StorageScanner;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import util.NotificationHelper;
import util.RetentionSettings;
import com.teltario.filemanager.utility.FileSizeFormatter;

import com.teltario.filemanager.utility.permission.PermissionHelper;

public class CheckFileWork extends Worker {
    /**
     * Context given by WorkManager, used for preferences, scanning and notifications in doWork.
     */
    private Context context;

    public CheckFileWork(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * True when either the large-file or the recent-file notification preference is on; decides
     * whether the periodic work should exist.
     */
    static boolean shouldNotify(Context context) {
        return isAnyNotificationEnabled(context);
    }

    public static void cancelCheckWork(Context context) {
        Log.v("CheckFileWork", "cancelCheckFileWork");
        // With background work disabled by the feature flag, nothing is cancelled, matching
        // schedule, which also enqueues nothing.
        if (FeatureFlags.skipBackgroundWork) return;
        WorkManager.getInstance(context).cancelUniqueWork("CheckFileWork");
    }

    private void showNotificationIfNeeded(Context viewContext) {
        // When scanning is not allowed, only the large-file check time is recorded (see the final
        // else).
        if (RetentionSettings.getInstance().canScanStorage(viewContext)) {
            // Throttle before the scan so the costly scan is skipped when a notification was shown
            // less than two days ago.
            if (!isCheckDue(viewContext)) {
                return;
            }
            List largeFiles = StorageScanner.findLargeFiles(
                    viewContext,
                    RetentionSettings.getInstance().getLargeFileCheckTime(viewContext, 0),
                    false, false,
                    104857600L);

            int files = largeFiles.size();
            // Five or more matches choose the large-file branch; if its preference is off, the
            // method returns without trying the recent-file branch.
            if (files >= 5) {
                // notify large files
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(viewContext);
                boolean largeFilesNotification = prefs.getBoolean("pref_large_files_notification", false);
                if (!largeFilesNotification) {
                    return;
                }

                NotificationManager notificationManager = (NotificationManager) viewContext.getSystemService(viewContext.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = NotificationHelper.createBuilder(viewContext,
                        notificationManager);

                // Both branches target the same activity with request code 1 and
                // FLAG_UPDATE_CURRENT, so they share one PendingIntent whose extras are replaced
                // by the latest notification.
                Intent analyzeIntent = new Intent(Intent.ACTION_MAIN);
                analyzeIntent.putExtra("KEY_GA_ACTION",
                        "LargeFileNotify");
                analyzeIntent.setClass(viewContext, StorageAnalyzerActivity.class);
                analyzeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(viewContext, 1, analyzeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String title = viewContext.getString(R.string.file_manager);
                Drawable largeIcon = com.teltario.filemanager.utility.ThemeUtils.getThemedContext(viewContext).getDrawable(R.drawable.ic_notification_large_accent);
                // The drawable is rendered into a bitmap of its intrinsic size because
                // setLargeIcon here takes a Bitmap.
                Bitmap largeIconBmp = Bitmap.createBitmap(largeIcon.getIntrinsicWidth(),
                        largeIcon.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(largeIconBmp);
                largeIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                largeIcon.draw(canvas);
                String message = String.format(viewContext.getString(R.string.retention_notification_large_file), String.valueOf(files));
                builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(message)
                        .setBigContentTitle(title))
                        .setContentTitle(title)
                        .setContentIntent(pendingIntent)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setLargeIcon(largeIconBmp)
                        .setSmallIcon(R.drawable.ic_file_item_folder);
                // Both branches post under tag "retention" and id 10, so a new notification
                // replaces the previous one instead of stacking.
                notificationManager.notify("retention",
                        10, builder.build());

                // Times are stored in seconds; updating the last notify time starts the two-day
                // wait checked by isCheckDue.
                long currentTime = System.currentTimeMillis() / 1000;
                RetentionSettings.getInstance().setLargeFileCheckTime(viewContext, currentTime);
                RetentionSettings.getInstance().setLastNotifyTime(viewContext, currentTime);
            } else {
                if (!isCheckDue(viewContext)) {
                    return;
                }
                // check recent files
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(viewContext);
                boolean recentFilesNotification = prefs.getBoolean("pref_recent_files_notification", false);
                if (!recentFilesNotification) {
                    return;
                }

                Calendar calendar = Calendar.getInstance();
                // The start is the later of three days ago and the last recent-file check, so data
                // already counted in an earlier notification is not reported again; e.g. a check
                // one day ago wins over the three-day cutoff.
                calendar.add(Calendar.DATE, -3);
                // get the size of files modified in the last 3 days and after the last recent file check
                long totalRecentSize = StorageScanner.getRecentFilesSize(viewContext, Math.max(calendar.getTimeInMillis() / 1000, RetentionSettings.getInstance().getRecentFileCheckTime(viewContext, 0)),
                        false, false);
                // 209715200 is 200 × 1024 × 1024, so more than 200 MiB of recent data is needed;
                // at 150 MiB nothing is posted and no times change, so the same window is scanned
                // again next run.
                if (totalRecentSize > 209715200L) {
                    NotificationManager notificationManager = (NotificationManager) viewContext.getSystemService(viewContext.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = NotificationHelper.createBuilder(viewContext,
                            notificationManager);

                    Intent recentFileExtraIntent = new Intent(Intent.ACTION_MAIN);
                    recentFileExtraIntent.putExtra("KEY_GA_ACTION",
                            "RecentFileNotify");
                    recentFileExtraIntent.setClass(viewContext, StorageAnalyzerActivity.class);
                    recentFileExtraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    final PendingIntent pendingIntent = PendingIntent.getActivity(viewContext, 1, recentFileExtraIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    final String title = viewContext.getString(R.string.file_manager);
                    final Drawable largeIcon = com.teltario.filemanager.utility.ThemeUtils.getThemedContext(viewContext).getDrawable(R.drawable.ic_notification_large_accent);
                    final Bitmap largeIconBmp = Bitmap.createBitmap(largeIcon.getIntrinsicWidth(),
                            largeIcon.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(largeIconBmp);
                    largeIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    largeIcon.draw(canvas);
                    String message = String.format(viewContext.getString(R.string.retention_notification_recent_file), FileSizeFormatter.formatSize(viewContext, totalRecentSize, 1));
                    builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(message)
                            .setBigContentTitle(title))
                            .setContentTitle(title)
                            .setContentIntent(pendingIntent)
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setContentText(message)
                            .setLargeIcon(largeIconBmp)
                            .setSmallIcon(R.drawable.ic_file_item_folder);
                    notificationManager.notify("retention",
                            10, builder.build());

                    long currentTime = System.currentTimeMillis() / 1000;
                    RetentionSettings.getInstance().setRecentFileCheckTime(viewContext, currentTime);
                    RetentionSettings.getInstance().setLastNotifyTime(viewContext, currentTime);
                }
            }
        } else {
            // record the large file check time without scanning
            long currentTime = System.currentTimeMillis() / 1000;
            // Recording the time anyway keeps the large-file check time moving forward while
            // scanning is unavailable.
            RetentionSettings.getInstance().setLargeFileCheckTime(viewContext, currentTime);
        }

    }

    /**
     * Both preferences default to false, so with no saved preferences no work is kept scheduled.
     */
    private static boolean isAnyNotificationEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean largeFilesNotification = prefs.getBoolean("pref_large_files_notification", false);
        boolean recentFilesNotification = prefs.getBoolean("pref_recent_files_notification", false);
        return largeFilesNotification || recentFilesNotification;
    }

    public static void schedule(Context context) {
        Log.v("CheckFileWork", "scheduleCheckFileWork");
        if (FeatureFlags.skipBackgroundWork) return;
        // Runs every 24 hours with the first run also delayed 24 hours; KEEP leaves already
        // enqueued work untouched, so repeated calls do not restart the period.
        final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckFileWork.class,
                24L, TimeUnit.HOURS)
                .setInitialDelay(24L, TimeUnit.HOURS)
                .build();
        Log.v("CheckFileWork", "enqueueUniquePeriodWork for file checking, id = " + request.getId());
        WorkManager.getInstance(context).
                enqueueUniquePeriodicWork("CheckFileWork", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    // schedules or cancels the periodic check so that it matches the user preferences.
    public static void scheduleIfNeeded(final Context context) {
        Log.v("CheckFileWork", "scheduleWorkAsyncIfNeeded");
        final Context appContext = context.getApplicationContext();
        // The query is asynchronous; the listener runs on the main executor once the result is
        // ready.
        final ListenableFuture future = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("CheckFileWork");
        future.addListener(new Runnable() {
            @Override
            public void run() {
                boolean hasPendingWork = false;
                try {
                    // Any WorkInfo that has not reached a finished state counts as scheduled or
                    // running.
                    for (Object workInfo : (List) future.get()) {
                        // a work that is not finished is still scheduled or running
                        if (!((WorkInfo) workInfo).getState().isFinished()) {
                            hasPendingWork = true;
                            break;
                        }
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    // If the state cannot be read, nothing is scheduled or cancelled.
                    return;
                }
                // work doesn't match user preference, schedule/cancel it.
                if (hasPendingWork) {
                    if (!shouldNotify(appContext)) {
                        Log.w("CheckFileWork", "the scheduled work doesn't match user preference, try to cancel current work");
                        cancelCheckWork(appContext);
                    }
                } else if (shouldNotify(appContext)) {
                    Log.w("CheckFileWork", "the scheduled work doesn't match user preference, try to schedule new work");
                    schedule(appContext);
                }
            }
        }, androidx.core.content.ContextCompat.getMainExecutor(appContext));
    }

    private boolean isCheckDue(Context viewContext) {
        // With no recorded notify time the check is always due.
        if (!RetentionSettings.getInstance().hasLastNotifyTime(viewContext)) return true;
        long lastNotifyTime = RetentionSettings.getInstance().getLastNotifyTime(viewContext, 0) * 1000L;
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - lastNotifyTime;
        // Whole days are counted, so 47 hours gives 1 and is not due, while 48 hours gives 2 and
        // is.
        return TimeUnit.MILLISECONDS.toDays(duration) >= 2L;
    }

    @Override
    public Result doWork() {
        Log.v("CheckFileWork", "doWork, id = " + getId());
        if (FeatureFlags.skipBackgroundWork) return Result.success();
        // Missing storage permissions still report success, so the periodic work stays enqueued
        // and is not retried early.
        if (!PermissionHelper.allGranted(context,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE})) return Result.success();
        showNotificationIfNeeded(context);
        return Result.success();
    }
}
