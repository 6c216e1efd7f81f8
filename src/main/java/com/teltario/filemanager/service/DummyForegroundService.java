/*
 * Runs as a started, unbound service whose only job is to enter the foreground with a notification
 * the starter supplies. The start intent carries the notification id and a Notification
 * parcelable, and the service posts them with the data-sync foreground type. It asks not to be
 * recreated after the process is killed, and it leaves the foreground when it is destroyed.
 */
package com.teltario.filemanager.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

public class DummyForegroundService extends Service {

    @Override
    public void onCreate() {
        Log.i("DummyForegroundService", "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DummyForegroundService", "onStartCommand, startId = " + startId);
        // Falls back to 0 when the starter did not put a "notification_id" extra.
        int notificationId = intent.getIntExtra("notification_id", 0);
        Notification notification = intent.getExtras().getParcelable("notification");
        Log.i("DummyForegroundService", "startForegroundService");
        startForeground(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        );
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs through start
        // requests.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("DummyForegroundService", "onDestroy");
        super.onDestroy();
        Log.i("DummyForegroundService", "stopForegroundService");
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }
}
