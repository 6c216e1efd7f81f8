package com.teltario.filemanager.activity;

import androidx.appcompat.app.ActionBar;

/** Base of the app's full screens that have their own action bar, as the lock screen. */
public abstract class PersistCollapsedActivity extends BaseAppCompatActivity {

    /** Shows the action bar with its up button. */
    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
