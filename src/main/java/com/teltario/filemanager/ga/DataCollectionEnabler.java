/*
 * Turns Firebase Analytics collection on or off to match whether data collection is allowed, which
 * here means consent is granted and analytics is not blocked on the device. One process-wide
 * instance is picked the first time it is requested: the Cn subclass when the CN SKU check holds,
 * otherwise this class. init gives it the Application and passes it to the process lifecycle
 * through a. When b runs, the allowed state is computed, pushed to Firebase and recorded, and a
 * default-preferences listener is registered; e unregisters that listener. A change to the
 * data-collection agreement key calls refreshState, which calls Firebase only when the allowed
 * state differs from the recorded one.
 */
package com.teltario.filemanager.ga;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import util.DataCollectionConsent;
import util.DeviceUtils;
import util.UserAgreements;

public class DataCollectionEnabler implements DefaultLifecycleObserver {
    private Application application;
    private Lifecycle lifecycle;
    private boolean measurementEnabled;

    /**
     * A null key is only logged and does not refresh state. Only the data-collection agreement key
     * triggers refreshState, and any other key is ignored. refreshState uses the stored
     * application, so the listener needs attach to have run.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if (s == null) {
                Log.v("DataCollectionEnabler", "preference is cleared by editor");
            } else {
                if (s.equals(UserAgreements.getKey(UserAgreements.Item.DATA_COLLECTION))) {
                    Log.v("DataCollectionEnabler",
                            "preference: " + s
                                    + " is changed to "
                                    + sharedPreferences.getBoolean(s, false));
                    refreshState(application);
                }
            }
        }
    };

    /**
     * The JVM initializes this holder only on the first getInstance call, so the SKU check runs
     * then and its result stays fixed for the process.
     */
    private static class InstanceHolder {
        static final DataCollectionEnabler instance =
                UserAgreements.isCnSku() ? new DataCollectionEnablerCn()
                        : new DataCollectionEnabler();
    }

    public static DataCollectionEnabler getInstance() {
        return InstanceHolder.instance;
    }

    public static void init(Application application) {
        getInstance().attach(application);
    }

    private void attach(Application application) {
        // b, e and the preference listener all read this field, so it has to be set before those
        // callbacks can run.
        this.application = application;
        lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        lifecycle.a(this);
    }

    private void updateAnalytics(Context context, boolean enable) {
        Log.v("DataCollectionEnabler", "update app measurement to " + enable);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enable);
    }

    @Override
    public void b(LifecycleOwner owner) {
        // Firebase is updated here even when the value matches the field's default, so collection
        // always starts aligned with the current consent. refreshState later compares against this
        // value.
        measurementEnabled = isDataCollectionAllowed(application);
        Log.v("DataCollectionEnabler",
                "onCreate: set app measurement to " + measurementEnabled);
        updateAnalytics(application, measurementEnabled);
        PreferenceManager.getDefaultSharedPreferences(application).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void e(LifecycleOwner owner) {
        // Removes the same listener instance registered in b, so later preference changes no
        // longer reach refreshState.
        PreferenceManager.getDefaultSharedPreferences(application).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    protected boolean isDataCollectionAllowed(Context context) {
        return DataCollectionConsent.isGranted() && !DeviceUtils.isAnalyticsBlocked();
    }

    protected Application getApplication() {
        return application;
    }

    public boolean isEnabled() {
        return measurementEnabled;
    }

    /**
     * Calls Firebase only on a real change. Example: the field is true and consent is revoked, so
     * state is false; the values differ, so the field becomes false and collection is disabled. A
     * second call with state false does nothing.
     */
    protected void refreshState(Context context) {
        boolean state = isDataCollectionAllowed(context);
        if (measurementEnabled != state) {
            measurementEnabled = state;
            updateAnalytics(context, state);
        }
    }
}
