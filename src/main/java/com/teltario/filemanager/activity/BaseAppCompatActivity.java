package com.teltario.filemanager.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.teltario.filemanager.theme.ThemeChangeChecker;
import com.teltario.filemanager.utility.ThemeUtils;

/**
 * AppCompat base of the app's screens: takes the current theme before the views are made, and
 * registers with ThemeChangeChecker so a theme change rebuilds it.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this, null);
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(new ThemeChangeChecker());
    }

    public boolean isCurrentThemeDark() {
        return ThemeUtils.isDarkTheme(this);
    }
}
