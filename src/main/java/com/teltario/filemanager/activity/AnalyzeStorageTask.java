/*
 * Runs a storage scan off the UI thread for the analyzer activity. onPreExecute sets the
 * activity's isAnalyzing flag and rebuilds its options menu on the UI thread first. Then
 * doInBackground runs the scanner and refreshes the activity's storage info on the worker thread.
 */
package com.teltario.filemanager.activity;

import android.os.AsyncTask;

public class AnalyzeStorageTask extends AsyncTask<String, Void, Boolean>
{
  final StorageAnalyzerActivity activity;

  public AnalyzeStorageTask(StorageAnalyzerActivity activity)
  {
    this.activity = activity;
  }

  public Boolean analyzeStorage(String... params)
  {
    this.activity.storageScanner.scan();
    this.activity.refreshStorageInfo();
    // The result is always true, and the params are never read.
    return Boolean.valueOf(true);
  }

  @Override
  public Boolean doInBackground(String... params)
  {
    return analyzeStorage(params);
  }

  @Override
  protected void onPreExecute()
  {
    this.activity.isAnalyzing = true;
    this.activity.invalidateOptionsMenu();
  }
}
