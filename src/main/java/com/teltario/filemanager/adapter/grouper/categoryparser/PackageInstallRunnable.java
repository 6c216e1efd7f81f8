package com.teltario.filemanager.adapter.grouper.categoryparser;

import android.content.Context;

class PackageInstallRunnable
        implements Runnable {
    final Context context;
    final String packageName;
    final AppInstallReceiver receiver;

    PackageInstallRunnable(AppInstallReceiver paramAppInstallReceiver, Context paramContext, String paramString) {
        this.receiver = paramAppInstallReceiver;
        this.context = paramContext;
        this.packageName = paramString;
    }

    @Override
    public void run() {
        // Runs on the thread started by AppInstallReceiver, not the main thread.
        PackageInstallHandler.onPackageInstalled(this.context, this.packageName);
    }
}
