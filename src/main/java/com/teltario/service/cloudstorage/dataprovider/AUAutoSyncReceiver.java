package com.teltario.service.cloudstorage.dataprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The daily auto-sync alarm that AutoStartNotifyReceiver sets: starts the cloud storage service
 * with AUTO_SYNC, which syncs the photo cloud account's data.
 */
public class AUAutoSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AUAutoSyncReceiver", "auto sync alarm");
        Intent sync = new Intent("android.intent.action.AUTO_SYNC");
        sync.setClassName(context, "com.teltario.service.cloudstorage.CloudStorageService");
        context.startService(sync);
    }
}
