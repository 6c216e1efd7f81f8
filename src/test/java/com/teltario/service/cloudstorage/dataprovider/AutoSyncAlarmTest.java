/*
 * Delivers BOOT_COMPLETED to each receiver the manifest declares for it, first with the auto-sync
 * preference unset, then set to 1, then set to 0, and reads Robolectric's AlarmManager shadow
 * after each boot. With auto sync on, the boot arms an alarm that repeats daily at hour 1.
 * Delivering that alarm's saved intent as a broadcast must start CloudStorageService with the
 * AUTO_SYNC action.
 */
package com.teltario.service.cloudstorage.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

/** After a boot, the daily auto-sync alarm is set only when auto sync is on; it starts the service. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncAlarmTest {
    /**
     * Used both as the preferences file name and as the key inside it, spelled exactly as it is
     * written; the value 1 means auto sync is on and 0 means off.
     */
    private static final String PREFS = "auto sync state perference";

    /** As the system does with a broadcast: to each receiver that the manifest declares for it. */
    private void deliver(Application app, Intent intent) throws Exception {
        // The check for at least one receiver makes a missing manifest entry fail here instead of
        // passing with nothing delivered.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertTrue(receivers.size() > 0);
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        // Runs any work the receivers posted to the main looper before the checks read the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void boot(Application app) throws Exception {
        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootArmsTheDailyAlarmOnlyWhenAutoSyncIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        boot(app);
        // With the preference unset, a boot schedules nothing.
        assertNull(alarms.getNextScheduledAlarm());

        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(PREFS, 1).commit();
        boot(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every AlarmManager.INTERVAL_DAY and first fires at hour 1 in the
        // default time zone.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(1, at.get(Calendar.HOUR_OF_DAY));

        // The alarm's PendingIntent holds a broadcast intent, which goes through the same manifest
        // lookup as the boot.
        deliver(app, shadowOf(alarm.operation).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("android.intent.action.AUTO_SYNC", started.getAction());
        assertEquals("com.teltario.service.cloudstorage.CloudStorageService", started.getComponent().getClassName());

        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(PREFS, 0).commit();
        boot(app);
        // After auto sync is turned off, a boot leaves no alarm scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
