package com.teltario.filemanager.utility;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** What a boot event tells: the system's version and fingerprint, why and when it booted. */
public class BootInfo {

    /** Setting that keeps the time of the last boot, as formatBootTime writes it. */
    public static final String PREF_BOOT_TIME = "pref_boot_time";

    private static final BootInfo INSTANCE = new BootInfo();

    public static BootInfo getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    /** The boot reason the bootloader gives; empty when it gives none. */
    public String getReason() {
        return SystemProperties.get("ro.boot.bootreason", "");
    }

    /** The wall-clock time of the boot, in milliseconds. */
    public long getBootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public String formatBootTime(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
    }

    public void saveBootTime(Context context, String bootTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_BOOT_TIME, bootTime).apply();
    }
}
