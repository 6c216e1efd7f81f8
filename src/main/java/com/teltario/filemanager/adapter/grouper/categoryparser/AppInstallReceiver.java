/*
 * Takes the package name from a broadcast's data URI, so "package:com.example.app" gives
 * "com.example.app". It hands the name to a new thread so that onReceive can return without
 * waiting for the handling.
 */
package com.teltario.filemanager.adapter.grouper.categoryparser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppInstallReceiver
  extends BroadcastReceiver
{
  private void dispatchInstall(Context context, String packageName)
  {
    new Thread(new PackageInstallRunnable(this, context, packageName)).start();
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Log.i("AppInstallReceiver", "intent = " + intent.toString());
    dispatchInstall(context, intent.getData().getEncodedSchemeSpecificPart());
  }
}
