/*
 * On each broadcast it gets, this receiver logs and sets the static
 * FileManagerActivity.localeChanged flag, which every activity instance shares; nothing here
 * clears it.
 */
package com.teltario.filemanager.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class LocalChangeReceiver extends BroadcastReceiver
{
  final FileManagerActivity host;

  LocalChangeReceiver(FileManagerActivity host)
  {
    this.host = host;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    Log.i("john_doe", "mReviverLocalChange,");
    FileManagerActivity.localeChanged = true;
  }
}
