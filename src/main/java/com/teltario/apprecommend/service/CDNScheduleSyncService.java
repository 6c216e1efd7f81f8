/*
 * Schedules and runs two Google Play services GCM tasks identified by tag: a periodic "gtm" task
 * and a one-off "curated" task. onInitializeTasks registers both. When the gtm task runs, it
 * reloads ConfigManager and replaces the curated task with a new one-off window timed from the
 * last curated sync stored in SyncPrefs. Running the curated task records a new sync time.
 * scheduleTask is the single path for building and submitting tasks, and it gives up with only a
 * log line when Play Services is unavailable.
 */
package com.teltario.apprecommend.service;

import android.content.Context;
import android.util.Log;

import com.teltario.apprecommend.sync.SyncPrefs;
import com.teltario.apprecommend.util.ConfigManager;
import com.teltario.apprecommend.util.PlayServicesUtil;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

public class CDNScheduleSyncService extends GcmTaskService {

    private static final String TAG = "CDNScheduleSyncService";

    /**
     * The tag is what onRunTask switches on, so it must be one of the names handled there.
     */
    private static Task buildTask(Task.Builder builder,
                                  String serviceName,
                                  int flags) {
        return builder.setService(CDNScheduleSyncService.class)
                .setTag(serviceName)
                .setRequiredNetwork(flags)
                .build();
    }

    private static void scheduleTask(Context context,
                                     String scheduleType,
                                     String recurrenceType,
                                     long windowStart,
                                     long windowEnd,
                                     int flags) {
        if (!PlayServicesUtil.isGooglePlayServicesAvailable(context)) {
            Log.e(TAG, "GooglePlayService not available");
            return;
        }

        Task task;
        // Only "periodic" and "oneoff" produce a task; any other value logs and schedules nothing.
        switch (recurrenceType) {
            case "periodic":
                PeriodicTask.Builder periodicTask = new PeriodicTask.Builder();
                // Passes the window length (windowEnd - windowStart) to b and windowEnd to a; for
                // the gtm call from onInitializeTasks these are 3600 and 86400.
                periodicTask
                    .b(windowEnd - windowStart)
                    .a(windowEnd);
                task = buildTask(periodicTask, scheduleType, flags);
                break;
            case "oneoff":
                OneoffTask.Builder oneoffTask = new OneoffTask.Builder();
                oneoffTask.setExecutionWindow(windowStart, windowEnd);
                task = buildTask(oneoffTask, scheduleType, flags);
                break;
            default:
                Log.e(TAG, "failed in schedule task, unknown recurrence type");
                return;
        }

        // get scheduler and schedule task.
        Log.i(TAG, "start schedule " + scheduleType + " task");
        GcmNetworkManager.getInstance(context).schedule(task);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        String scheduleType = taskParams.getTag();
        switch (scheduleType) {
            case "adnetwork":
                break;
            case "curated":
                SyncPrefs.updateLastSync(this);
                break;
            case "gtm":
                ConfigManager.load(this);
                // The config value is in hours and is converted to seconds, so 24 hours gives
                // 86400.
                long targetIntervalInSec =
                    (int) ConfigManager.getValues()
                        .get("sync_interval_in_hours_curated") * 60L * 60;

                // Computing remaining interval until the next curated sync in seconds
                long duration =
                    (System.currentTimeMillis() - SyncPrefs.getLastSyncTime(this)) / 1000;
                // Clamped at zero. With an 86400 s target and a last sync 80000 s ago, the new
                // window is 6400 to 6460 s. If the last sync is older than the target, the window
                // becomes 0 to 60 s.
                long lastSyncRemainTime =
                    targetIntervalInSec - duration >= 0 ? targetIntervalInSec - duration : 0;
                long lastSyncRIUpperBound = lastSyncRemainTime + 60;

                // Cancelling first leaves only the newly computed curated window scheduled.
                GcmNetworkManager.getInstance(this).cancelTask("curated", CDNScheduleSyncService.class); // For rescheduling curated sync task
                scheduleTask(this, "curated", "oneoff",
                        lastSyncRemainTime, lastSyncRIUpperBound, 1);
                break;
            default:
                Log.d(TAG, "failed in onRunTask, unknown schedule type.");
                return 2;
        }

        Log.i(TAG, "run scheduled " + scheduleType + " sync success");
        return 0;
    }

    @Override
    public void onInitializeTasks() {
        // gtm: 23 hours, curated: 1 min in seconds.
        // Curated is rescheduled in onRunTask
        scheduleTask(this, "gtm", "periodic", 23 * 60 * 60, 24 * 60 * 60, 0);
        // Both initial tasks use the required-network value 0, while the curated task rescheduled
        // from onRunTask uses 1.
        scheduleTask(this, "curated", "oneoff", 0, 60, 0);
    }
}
