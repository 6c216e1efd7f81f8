/*
 * Shows the settings screen: the activity takes the settings title and fills its whole content
 * area with a FileManagerSettingFragment.
 */
package com.teltario.filemanager.activity;

import android.os.Bundle;

import com.teltario.filemanager.R;

/** The settings screen, opened from the launcher's options menu. */
public class FileManagerSettingActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // The fragment is added only on first creation, because after a recreation the fragment
        // manager restores the existing one and a second add would stack a duplicate.
        if (savedInstanceState == null) {
            // The target is android.R.id.content, the activity's root content view, so the
            // activity needs no layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FileManagerSettingFragment())
                    .commit();
        }
    }
}
