/*
 * Dialog button handler that dismisses its dialog while the activity is still running, then opens
 * the system Wi-Fi settings from that activity.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    OpenSettingsClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing is skipped once the activity is finishing; the settings screen is started
        // either way.
        if (activity != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
