/*
 * Keeps the device app table in the content provider in step with installed packages. Every
 * intent, whatever its action, first checks DeviceAppData.isInitialized; if that is false, it
 * fills the table once from the package manager with a single bulk insert, and only then handles
 * the action. The single-app action, fed by updateSingleDeviceApp, refreshes one row's status,
 * version and time, inserts or deletes the row depending on isActive, and copies the status into
 * AppStatusStore. Intents are handled one at a time on the IntentService worker thread.
 */
package com.teltario.apprecommend.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.util.Log;

import com.teltario.apprecommend.util.PlayServicesUtil;
import com.teltario.apprecommend.provider.AppStatusStore;
import com.teltario.apprecommend.provider.DeviceAppData;

import java.util.HashSet;
import java.util.List;

public class DeviceAppUpdateService extends IntentService {

    private static final String TAG = "DeviceAppUpdateService";
    private static final String ACTION_INITIALIZE_ALL_DEVICE_APP = "com.teltario.apprecommend.INITIALIZE_ALL_DEVICE_APP";
    private static final String ACTION_UPDATE_SINGLE_DEVICE_APP = "com.teltario.apprecommend.UPDATE_SINGLE_DEVICE_APP";
    private static final String EXTRA_CHANGED_PACKAGE = "changedPackage";
    private static final String EXTRA_APP_STATUS = "appStatus";

    public DeviceAppUpdateService() {
        super("DeviceAppUpdateService");
    }

    public static void initializeAllDeviceApps(Context context) {
        Intent getDeviceAppsIntent = new Intent(context, DeviceAppUpdateService.class);
        getDeviceAppsIntent.setAction(ACTION_INITIALIZE_ALL_DEVICE_APP);
        context.startService(getDeviceAppsIntent);
    }

    /**
     * appStatus is stored unchanged. DeviceAppChangedReceiver passes 1, -1 (disabled) or -2.
     */
    static void updateSingleDeviceApp(Context context, String packageName, int appStatus) {
        Intent updateSingleDeviceAppIntent = new Intent(context, DeviceAppUpdateService.class);
        updateSingleDeviceAppIntent.setAction(ACTION_UPDATE_SINGLE_DEVICE_APP);
        updateSingleDeviceAppIntent.putExtra(EXTRA_CHANGED_PACKAGE, packageName);
        updateSingleDeviceAppIntent.putExtra(EXTRA_APP_STATUS, appStatus);
        context.startService(updateSingleDeviceAppIntent);
    }

    /**
     * Turns the set into one ContentValues per entry and writes them all in a single bulkInsert
     * call to the DeviceAppData uri. An empty set still makes the call, with an empty array.
     */
    private static void bulkInsertDeviceApps(Context context, HashSet deviceApps) {
        Log.d(TAG, "Starting bulk insert to device app data...");
        int size = deviceApps.size();
        DeviceAppData[] dataArray = (DeviceAppData[]) deviceApps.toArray(new DeviceAppData[size]);
        ContentValues[] valuesArray = new ContentValues[size];
        for (int i = 0; i < size; i++) {
            DeviceAppData data = dataArray[i];
            valuesArray[i] = data.toContentValues();
        }
        context.getContentResolver().bulkInsert(DeviceAppData.getUri(context), valuesArray);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Runs whenever isInitialized reports false, so a single-app update that arrives first
        // also triggers the full scan.
        if (!DeviceAppData.isInitialized(this)) {
            try {
                // GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled but kept
                // their data, so those get rows too.
                List<ApplicationInfo> allExistingApps =
                        getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                HashSet<DeviceAppData> appsToInsert = new HashSet<>();
                for (ApplicationInfo appInfo : allExistingApps) {
                    DeviceAppData isActiveApp = DeviceAppData.find(this, appInfo.packageName);
                    // Finding any existing row during the scan aborts the whole intent with an
                    // exception before anything is inserted.
                    if (isActiveApp != null) { // in case of bug
                        throw new IllegalStateException("Device app already initialized! This shouldn't happened!");
                    }
                    else {
                        DeviceAppData data = new DeviceAppData();
                        PackageInfo packageInfo;
                        try {
                            packageInfo = getPackageManager().getPackageInfo(appInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                        } catch (PackageManager.NameNotFoundException e) {
                            // The package is gone by now, skip it
                            Log.d(TAG, appInfo.packageName + " was removed!");
                            continue;
                        }
                        data.packageName = appInfo.packageName;
                        // Uses the same status convention as single updates: 1 when enabled, -1
                        // when disabled.
                        data.appStatus = appInfo.enabled ? 1 : -1;
                        data.versionCode = packageInfo.versionCode;
                        data.versionName = packageInfo.versionName;
                        data.lastUpdateTime = packageInfo.lastUpdateTime;

                        appsToInsert.add(data);
                    }
                }

                bulkInsertDeviceApps(this, appsToInsert);
            } catch (SQLException e) {
                Log.w(TAG, "initializeAllDeviceApp() failed!", e);
                return;
            }
            Log.d(TAG, "Initialize all device apps success!");
        }

        switch (action) {
            case ACTION_INITIALIZE_ALL_DEVICE_APP:
                break; // already done above
            case ACTION_UPDATE_SINGLE_DEVICE_APP:
                String changedPackage = intent.getStringExtra(EXTRA_CHANGED_PACKAGE);
                // A missing status extra reads as 0.
                int appStatus = intent.getIntExtra(EXTRA_APP_STATUS, 0);

                // An existing row is updated in place; otherwise a new record is built for the
                // package.
                DeviceAppData deviceApp = DeviceAppData.find(this, changedPackage);
                if (deviceApp == null) {
                    deviceApp = new DeviceAppData();
                    deviceApp.packageName = changedPackage;
                }
                // The row time is the moment of handling, not the package's own lastUpdateTime
                // that initialization stores.
                deviceApp.lastUpdateTime = System.currentTimeMillis();
                PackageInfo packageInfo = PlayServicesUtil.getPackageInfo(this, changedPackage);
                // When no package info comes back, the version fields keep whatever the found row
                // held.
                if (packageInfo != null) {
                    deviceApp.versionCode = packageInfo.versionCode;
                    deviceApp.versionName = packageInfo.versionName;
                }
                deviceApp.appStatus = appStatus;

                // isActive decides, from the status just set, whether the row is written or
                // removed.
                if (deviceApp.isActive()) {
                    deviceApp.insert(this, deviceApp.toContentValues());
                }
                else {
                    deviceApp.delete(this);
                }

                // AppStatusStore receives the new status even when the row was deleted.
                AppStatusStore.update(this, changedPackage, deviceApp.appStatus);
                break;
            default:
                // no other action here!
                throw new IllegalStateException("unknown action " + action);
        }
    }
}
