/*
 * On each broadcast it receives, reports a boot event carrying the version, fingerprint, reason
 * and boot time from BootInfo, then stores the current time as the boot time.
 */
package com.teltario.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.filemanager.analytics.EventTracker;
import com.teltario.filemanager.utility.BootInfo;

import java.util.Calendar;
import java.util.HashMap;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BootInfo bootInfo = BootInfo.getInstance();

        HashMap<String, String> params = new HashMap<>();
        params.put("IsPowerOn", "1");
        params.put("Version", bootInfo.getVersion());
        params.put("Fingerprint", bootInfo.getFingerprint());
        params.put("Reason", bootInfo.getReason());
        params.put("BootTime", String.valueOf(bootInfo.getBootTime()));

        new EventTracker().trackEvent(context, "DATASDK_EVENT_BOOT", params);

        // Saving comes after tracking, so the event carries the boot time read before it is
        // overwritten.
        bootInfo.saveBootTime(context, bootInfo.formatBootTime(Calendar.getInstance()));
    }
}
