/*
 * Carries a context and a package name onto the thread that runs it, where run passes them to
 * PackageInstallHandler.onPackageInstalled.
 */
package com.teltario.filemanager.adapter.grouper.categoryparser;

import android.content.Context;

class PackageInstallRunnable
        implements Runnable {
    final Context context;
    final String packageName;
    final AppInstallReceiver receiver;

    PackageInstallRunnable(AppInstallReceiver receiver, Context context, String packageName) {
        this.receiver = receiver;
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        PackageInstallHandler.onPackageInstalled(this.context, this.packageName);
    }
}
