package com.teltario.filemanager.utility;

import android.content.Context;
import android.os.PowerManager;

/** Holds a wake lock while a long job (the file-transfer server) runs. */
public class WakeLockUtils {

    public static void acquire(Context context, PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static void release(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
