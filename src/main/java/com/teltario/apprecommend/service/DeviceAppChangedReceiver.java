package com.teltario.apprecommend.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class DeviceAppChangedReceiver extends BroadcastReceiver {

    public DeviceAppChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        // The data string has the form "package:<name>", and the name follows the first colon.
        // Data that is null or has no colon throws here.
        String packageName = data.split(":")[1];
        Log.d("DeviceAppReceiver", "action=" + action + ", data=" + packageName + ", packageName=" + packageName);

        // Added, changed and replaced record status 1, or -1 when the app is disabled, and removed records -2. Any other
        // action throws, so register the receiver for these four only.
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // fall through
            case Intent.ACTION_PACKAGE_CHANGED:
                // fall through
            case Intent.ACTION_PACKAGE_REPLACED:
                DeviceAppUpdateService.updateSingleDeviceApp(context, packageName, isAppEnabled(context, packageName) ? 1 : -1);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                DeviceAppUpdateService.updateSingleDeviceApp(context, packageName, -2);
                break;
            default:
                // Shouldn't get mismatched Intent
                throw new IllegalStateException("shouldn't get intent action:" + action);
        }
    }

    private static boolean isAppEnabled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
