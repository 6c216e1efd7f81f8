// Stand-in for play-services-gcm (served by no registry): the service GcmNetworkManager starts with
// ACTION_TASK_READY and a task's tag, which runs onRunTask on a thread of its own; started with
// SERVICE_ACTION_INITIALIZE (as Play services does after the app is installed or updated), it calls
// onInitializeTasks.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && SERVICE_ACTION_INITIALIZE.equals(intent.getAction())) {
            onInitializeTasks();
        } else if (intent != null && SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            TaskParams params = new TaskParams(intent.getStringExtra("tag"));
            new Thread(() -> onRunTask(params), "GcmTaskService " + params.getTag()).start();
        }
        return START_NOT_STICKY;
    }
}
