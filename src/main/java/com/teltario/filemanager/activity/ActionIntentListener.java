/*
 * Reacts to the result of a version check. A positive answer maps the check's return code to a
 * market intent and starts it from the stored FileManagerActivity, logging the intent first. A
 * negative answer does nothing, and a positive answer with any code other than 0, 3 or 4 starts no
 * activity.
 */
package com.teltario.filemanager.activity;

import android.content.Intent;
import android.util.Log;

import com.teltario.azs.client.versioncheck.VersionCheckListener;
import com.teltario.azs.client.versioncheck.VersionChecker;

class ActionIntentListener implements VersionCheckListener {

    final FileManagerActivity activity;

    ActionIntentListener(FileManagerActivity activity){
        this.activity = activity;
    }

    public void onPositive(int versionCheckReturnCode) {
        Intent intent;
        // Codes 0 and 4 both open the generic market intent. Only code 3 targets a package, using
        // the activity's own package name read at call time.
        switch (versionCheckReturnCode) {
            case 0: {
                intent = VersionChecker.createMarketIntent();
                Log.d("FileManagerActivity", "" + intent);
                this.activity.startActivity(intent);
                break;
            }
            case 3: {
                intent = VersionChecker.createMarketIntentForPackage(this.activity.getPackageName());
                Log.d("FileManagerActivity", "" + intent);
                this.activity.startActivity(intent);
                break;
            }
            case 4: {
                intent = VersionChecker.createMarketIntent();
                Log.d("FileManagerActivity", "" + intent);
                this.activity.startActivity(intent);
                break;
            }
        }
    }

    public void onNegative(int versionCheckReturnCode) {

    }
}
