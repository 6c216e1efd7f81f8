/*
 * Checks that the hidden zone's lock screen keeps the collapsing-toolbar template under fixed
 * window insets and a fixed 1000 by 2000 layout. The test opens the screen from the home page's
 * tool with a chosen soft input mode. It applies status bar, navigation bar and keyboard insets,
 * measures and lays out the template, and compares positions and heights. It does this once with
 * adjust-resize and once with adjust-pan.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.teltario.filemanager.Launcher;
import com.teltario.filemanager.R;
import com.teltario.filemanager.hiddenzone.activity.UnlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The hidden zone's lock screen in the template of PersistCollapsedActivity: toolbar, insets, keyboard. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTemplateTest {

    /**
     * Height of the layout in pixels; each expected content height is derived from it.
     */
    private static final int HEIGHT = 2000;
    /**
     * Bottom keyboard inset in pixels; only adjust-resize takes it off the content's height.
     */
    private static final int IME = 300;

    /** Opens the lock screen from the home page's hidden-zone tool with the given soft input mode. */
    private static UnlockActivity openLock(Intent intent, int softInputMode) {
        // The activity is built but not yet set up, so the window's soft input mode is in place
        // before onCreate reads the layout.
        ActivityController<UnlockActivity> controller = Robolectric.buildActivity(UnlockActivity.class, intent);
        controller.get().getWindow().setSoftInputMode(softInputMode);
        return controller.setup().get();
    }

    /** Applies status bar, navigation bar and keyboard insets to the template and lays it out. */
    private static void layOut(View template) {
        // Uses 60 px of status bar on top, 40 px of navigation bar at the bottom and a 300 px
        // keyboard, so each inset's effect can be told apart in the assertions.
        ViewCompat.dispatchApplyWindowInsets(template, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 40))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, IME))
                .build());
        // Exact specs fix the size at 1000 by 2000, so heights depend only on the insets and the
        // bar.
        template.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        template.layout(0, 0, 1000, HEIGHT);
    }

    @Test
    public void lockScreenSitsBelowItsToolbarAndResizesForTheKeyboardOnlyInAdjustResize() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        Launcher.makeSampleFiles(storage);
        Activity home = Launcher.launch(storage);
        // The tool is found by its Integer tag; it starts the lock screen for a result, hence
        // getNextStartedActivityForResult.
        home.findViewById(R.id.tool_table).findViewWithTag(Integer.valueOf(1005)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;

        UnlockActivity lock = openLock(intent,
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Toolbar toolbar = lock.findViewById(R.id.toolbar);
        assertEquals(lock.getString(R.string.tools_hidden_zone), toolbar.getTitle().toString());
        // The content container is the password field's grandparent; its top and height show where
        // the template placed it.
        View content = (View) lock.findViewById(R.id.password_entry).getParent().getParent();
        View bar = (View) toolbar.getParent();
        // The bottom padding from the layout is read before the insets arrive, so the assertions
        // can check that exactly 40 px were added to it.
        int padding = content.getPaddingBottom();
        layOut((View) bar.getParent());
        // The status bar inset becomes the toolbar's top padding, while the bar itself stays at
        // the top of the template.
        assertEquals(60, toolbar.getPaddingTop());
        assertEquals(0, bar.getTop());
        assertEquals(padding + 40, content.getPaddingBottom());
        assertEquals(bar.getBottom(), content.getTop());
        // With adjust-resize the content loses the keyboard and the bar: a 200 px bar would leave
        // 2000 - 300 - 200 = 1500 px.
        assertEquals(HEIGHT - IME - bar.getHeight(), content.getHeight());

        // With adjust-pan the keyboard inset is ignored, so a 200 px bar would leave 1800 px.
        lock = openLock(intent, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        bar = (View) lock.findViewById(R.id.toolbar).getParent();
        content = (View) lock.findViewById(R.id.password_entry).getParent().getParent();
        layOut((View) bar.getParent());
        assertEquals(HEIGHT - bar.getHeight(), content.getHeight());
    }
}
