package com.teltario.filemanager.hiddenzone.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the page that links a Google account to the hidden zone's PIN for its recovery.
 * No sign-in service runs on this host: the page closes at once.
 */
public class SetupAccountActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
