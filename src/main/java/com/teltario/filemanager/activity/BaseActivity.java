/*
 * Keeps a shared base for the app's plain activities: onCreate applies the theme, checks the
 * launch intent, builds a lifecycle registry that feeds a ThemeChangeChecker, and records whether
 * the device counts as notched. Each resume re-checks storage permission and the landscape
 * fullscreen state, which rotation and multi-window changes also re-check. Subclasses steer it by
 * overriding the theme config and the permission-check switch.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

import com.teltario.filemanager.theme.ThemeChangeChecker;
import com.teltario.filemanager.utility.ThemeUtils;
import com.teltario.filemanager.utility.permission.PermissionHelper;

import utils.DeviceUtils;
import utils.IntentUtils;
import utils.ResumeTracker;

public abstract class BaseActivity extends Activity implements LifecycleOwner {
    private LifecycleRegistry lifecycleRegistry;

    /**
     * Runs on every resume, so a permission revoked while the activity sat in the background
     * closes it on return; a subclass returning true from isPermissionCheckDisabled skips this
     * entirely.
     */
    private void checkStoragePermission() {
        if (isPermissionCheckDisabled()) {
            return;
        }
        if (!hasStoragePermission()) {
            finish();
        }
    }

    private boolean hasStoragePermission() {
        return PermissionHelper.allGranted(this, new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        });
    }

    private void applyThemeSettings() {
        // The subclass config goes to ThemeUtils first, then the shared theme applies colors,
        // styles and window colors in that order; a null config from the default getThemeConfig is
        // passed through as is.
        ThemeUtils.applyTheme(this, getThemeConfig());
        theming.ThemeManager.getInstance().getTheme(this).applyColors(this);
        theming.ThemeManager.getInstance().getTheme(this).applyStyles(this);
        theming.ThemeManager.getInstance().getTheme(this).applyWindowColors(this, getWindow());
    }

    private boolean isPhoneLandscape() {
        android.content.res.Configuration config = getResources().getConfiguration();
        // A tablet never counts here, so only phones in this orientation get fullscreen.
        return !DeviceUtils.isTablet(this) && config.orientation == 2;
    }

    /**
     * Set at the end of onCreate; until then it is false, so fullscreen handling does nothing.
     */
    private boolean hasNotch;

    private void applyFullscreenForLandscape() {
        if (!hasNotch) {
            return;
        }
        // The flags are read first so the window is changed only when the tested bit disagrees
        // with the orientation: a notched phone turned to landscape gains FLAG_FULLSCREEN, and
        // turning it back clears it.
        int flags = getWindow().getAttributes().flags;
        boolean landscape = isPhoneLandscape();
        if (landscape && (flags & 0x400) == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (!landscape && (flags & 0x400) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Default returns null; subclasses override it to supply a style.
     */
    public theming.ThemeStyle getThemeStyle() {
        return null;
    }

    /**
     * Default null; a subclass returns its own config, which onCreate hands to
     * ThemeUtils.applyTheme.
     */
    protected ThemeUtils.ThemeConfig getThemeConfig() {
        return null;
    }

    protected boolean isPermissionCheckDisabled() {
        return false;
    }

    @Override
    public androidx.lifecycle.Lifecycle getLifecycle() {
        // Null until onCreate builds the registry.
        return lifecycleRegistry;
    }

    public boolean isCurrentThemeDark() {
        return ThemeUtils.isDarkTheme(this);
    }

    /**
     * With the first feature present the result is whether the second is also present; a device
     * lacking the first feature always gets true.
     */
    public boolean hasCameraNotch() {
        if (getPackageManager().hasSystemFeature("asus.hardware.display.notch"))
            return getPackageManager().hasSystemFeature("com.teltario.hardware.display.camera_notch");
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        applyFullscreenForLandscape();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyThemeSettings();
        IntentUtils.check(getIntent());
        // The registry is built after the theme is applied, and the observer is added before the
        // fragment injection so it receives the create event the registry is about to report.
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.addObserver(new ThemeChangeChecker());
        // A plain Activity gets its lifecycle events through this fragment.
        ReportFragment.injectIfNeededIn(this);
        // Computed last, so any earlier fullscreen call in onCreate would still see false.
        hasNotch = hasCameraNotch();
    }

    @Override
    public void onMultiWindowModeChanged(boolean inMultiWindow, Configuration config) {
        super.onMultiWindowModeChanged(inMultiWindow, config);
        // Entering or leaving multi-window can change the orientation reported by the
        // configuration, so fullscreen is re-evaluated.
        applyFullscreenForLandscape();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResumeTracker.onResume();
        checkStoragePermission();
        // Runs after the permission check, so it still executes even when finish() was just
        // called.
        applyFullscreenForLandscape();
    }
}
