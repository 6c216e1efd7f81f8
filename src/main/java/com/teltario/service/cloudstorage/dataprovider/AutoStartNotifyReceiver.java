/*
 * Turns a daily repeating broadcast to AUAutoSyncReceiver on or off, based on a stored preference,
 * whenever this receiver gets a broadcast. onReceive reads the flag and calls either the start or
 * the cancel method. Both methods build the same PendingIntent (same target class, request code 0,
 * same flag), so the cancel call matches the alarm that the start call set.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class AutoStartNotifyReceiver extends BroadcastReceiver {

    private final String bootAction = Intent.ACTION_BOOT_COMPLETED;
    private final String prefsName = "auto sync state perference";

    public void startAutoSyncTimer(Context context) {

        Log.d("Kim", "start auto sync timer");

        Intent intent = new Intent(context, AUAutoSyncReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Schedule the alarm!
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // Repeat once a day, starting at 01:00 of the current day.
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute are set, so seconds and milliseconds keep their current values.
        // If 01:00 has already passed today, the first trigger time lies in the past and
        // AlarmManager fires it straight away.
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);

        am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, sender);
    }

    public void cancelAutoSyncTimer(Context context) {

        Log.d("Kim", "stop auto sync timer");

        Intent intent = new Intent(context, AUAutoSyncReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        am.cancel(sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("Kim", "received BOOT_COMPLETED_ACTION, and start timer.");

        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The flag is an int stored under a key equal to the preferences file name. Only the value
        // 1 starts the timer; 0, a missing key or any other value cancels it.
        int isAutoSyncEnabled = settings.getInt(prefsName, 0);

        if (isAutoSyncEnabled == 1) {
            startAutoSyncTimer(context);
        } else {
            cancelAutoSyncTimer(context);
        }
    }
}
