// Stand-in for play-services-gcm (served by no registry): keeps the scheduled tasks on the main
// looper and, when one is due, starts its GcmTaskService with ACTION_TASK_READY and the task's tag;
// a periodic task is then due again one period later. Network conditions are not checked.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    private static GcmNetworkManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    private static String key(String tag, String serviceName) {
        return serviceName + "/" + tag;
    }

    public synchronized void schedule(Task task) {
        String key = key(task.tag, task.serviceName);
        handler.removeCallbacks(pending.getOrDefault(key, () -> { }));
        // A one-off task runs exactly windowStart seconds after it is scheduled, and the end of
        // its window is ignored, while Play services may run it anywhere between the window's
        // start and end.
        long delay = task instanceof PeriodicTask ? ((PeriodicTask) task).period : ((OneoffTask) task).windowStart;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (GcmNetworkManager.this) {
                    if (task instanceof PeriodicTask) {
                        handler.postDelayed(this, delay * 1000);
                    } else {
                        pending.remove(key);
                    }
                }
                context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                        .setClassName(context, task.serviceName).putExtra("tag", task.tag));
            }
        };
        pending.put(key, run);
        handler.postDelayed(run, delay * 1000);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Runnable run = pending.remove(key(tag, service.getName()));
        if (run != null) {
            handler.removeCallbacks(run);
        }
    }
}
