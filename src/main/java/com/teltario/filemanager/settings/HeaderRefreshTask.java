/*
 * Asks the settings activity to rebuild its headers, but only when the activity reports that they
 * need it.
 */
package com.teltario.filemanager.settings;

class HeaderRefreshTask
  implements Runnable
{
  final SettingActivity activity;

  HeaderRefreshTask(SettingActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    if (this.activity.shouldInvalidateHeaders())
      this.activity.invalidateHeaders();
  }
}
