/*
 * Watches activity lifecycles to keep a process-wide list of live activities and to rebuild them
 * all when a resumed activity first reports a dark theme. Each BaseActivity adds its own instance,
 * but the activity list and the applied-theme flag are static, so every instance shares them.
 * Create registers the activity, destroy removes it, and resume decides whether to reload the
 * theme and recreate every registered activity.
 */
package com.teltario.filemanager.theme;

import android.app.Activity;

import androidx.collection.ArraySet;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.teltario.filemanager.activity.BaseActivity;
import com.teltario.filemanager.activity.BaseAppCompatActivity;
import com.teltario.filemanager.utility.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import theming.ThemeManager;
import theming.ThemePreferences;

public final class ThemeChangeChecker implements DefaultLifecycleObserver {
    /**
     * Weak references let destroyed activities be garbage-collected even if onDestroy never
     * removes them; stale entries are pruned by removeActivity.
     */
    private static final ArraySet<WeakReference<Activity>> activityRefs = new ArraySet<>();
    private static final Object lock = new Object();
    /**
     * Remembers whether the last resumed base-type activity was dark, so a rebuild happens only on
     * a change to dark.
     */
    private static boolean darkThemeApplied;

    private static void registerActivity(Activity activity) {
        synchronized (lock) {
            // Removing first keeps one entry per activity and clears collected references in the
            // same pass.
            removeActivity(activity);
            activityRefs.add(new WeakReference<>(activity));
        }
    }

    /**
     * Rebuilds everything only when the activity reports a dark theme that was not already applied.
     * Activities of neither base type never trigger it.
     */
    private void applyThemeIfNeeded(Activity activity) {
        boolean needsTheme = false;
        if (activity instanceof BaseAppCompatActivity) {
            boolean darkTheme = ((BaseAppCompatActivity) activity).isCurrentThemeDark();
            needsTheme = darkTheme;
        }
        if (!needsTheme && activity instanceof BaseActivity) {
            needsTheme = ((BaseActivity) activity).isCurrentThemeDark();
        }
        // Only the change from not applied to dark rebuilds: the first dark resume rebuilds and
        // sets the flag, a second dark resume does nothing, and a light resume resets the flag so
        // the next dark one rebuilds again.
        if (needsTheme && !darkThemeApplied) {
            applyThemeToAll(activity);
        }
        if (activity instanceof BaseAppCompatActivity || activity instanceof BaseActivity) {
            darkThemeApplied = needsTheme;
        }
    }

    private static void removeActivity(Activity activity) {
        synchronized (lock) {
            Iterator<WeakReference<Activity>> it =
                    activityRefs.iterator();
            //遍历activity集合
            while (it.hasNext()) {
                Activity existing = it.next().get();
                //已被回收或正好是当前这个activity，就从集合中删除
                if (existing == activity || existing == null) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        if (owner instanceof Activity) {
            removeActivity((Activity) owner);
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {

        if(owner instanceof Activity){
            registerActivity((Activity) owner);
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        if (owner instanceof Activity) {
            applyThemeIfNeeded((Activity) owner);
        }
    }

    //重新载入主题后，重建所有已登记的activity
    public void applyThemeToAll(Activity activity) {
        // Saved preferences are loaded into ThemeUtils and the ThemeManager reloads before any
        // activity is recreated, so the recreated activities build with the new theme.
        ThemeUtils.setCurrentTheme(ThemePreferences.load(activity));
        ThemeManager.getInstance().reload(activity);
        synchronized (activityRefs) {
            for (WeakReference<Activity>  refActivity: activityRefs) {
                Activity target = refActivity.get();
                if (target != null) {
                    // The resuming activity is itself registered, so it is recreated along with
                    // all the others.
                    target.recreate();
                }
            }
        }
    }
}
