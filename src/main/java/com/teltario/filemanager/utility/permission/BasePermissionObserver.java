package com.teltario.filemanager.utility.permission;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents a basic form of request permission mechanism provided by
 * {@link ActivityResultRegistry}.
 * <p>
 * You should implement {@link #getRegistryKey()} and
 * {@link #registerPermissions(LifecycleOwner)} for customizing your permissions.
 * Use {@link #registerContractLauncher(String, LifecycleOwner, ActivityResultCallback)} or
 * {@link #registerIntentLauncher(String, LifecycleOwner, ActivityResultCallback)} to register
 * permissions you concern.
 * Launch the {@link ActivityResultLauncher} returned by {@link #getIntentLauncher(String)}
 * or {@link #getContractLauncher(String)} to request permissions.
 */
public abstract class BasePermissionObserver implements SavedStateRegistry.SavedStateProvider, DefaultLifecycleObserver {
    /**
     * Supports saving and restoring future instances.
     */
    private final SavedStateRegistry savedStateRegistry;
    private final ActivityResultRegistry registry;
    private final String stateKey;
    private final HashMap<String, ActivityResultLauncher<String>> contractLaunchers;
    private final HashMap<String, ActivityResultLauncher<Intent>> intentLaunchers;
    /**
     * Gives each registration on this instance its own suffix.
     */
    private final AtomicInteger requestCounter;
    private String observerId;
    private Bundle savedState;

    public BasePermissionObserver(ActivityResultRegistry mRegistry,
                                  SavedStateRegistry mSavedStateRegistry) {
        Intrinsics.checkNotNullParameter(mRegistry, "mRegistry");
        Intrinsics.checkNotNullParameter(mSavedStateRegistry, "mSavedStateRegistry");
        registry = mRegistry;
        savedStateRegistry = mSavedStateRegistry;
        // Fixed entry inside the saved bundle that holds observerId.
        stateKey = "BasePermissionObserver.mWho.key";
        contractLaunchers = new HashMap<>();
        intentLaunchers = new HashMap<>();
        requestCounter = new AtomicInteger();
        // A random id for now. restoreState replaces it with the saved id, so request keys stay
        // the same when the owner is recreated and the registry can match pending results by key.
        observerId = UUID.randomUUID().toString();
    }

    private void restoreState() {
        savedState = savedStateRegistry.consumeRestoredStateForKey(getRegistryKey());
        // If there is no bundle or no saved id, the fresh random id is kept.
        if (savedState != null) {
            String id = savedState.getString(stateKey);
            if (id != null) {
                observerId = id;
            }
        }
    }

    private void saveStateTo(Bundle out) {
        out.putString(stateKey, observerId);
        saveExtra(out);
    }

    /**
     * Returns the key under which this observer saves its state.
     */
    public abstract String getRegistryKey();

    /**
     * Save subclass data into the {@link Bundle} produced by {@code saveState()}.
     */
    public abstract void saveExtra(Bundle out);

    @Override
    public void onCreate(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        // Order matters. The id must be restored before registerPermissions, because every request
        // key includes observerId. Registering first would build keys from the random id.
        savedStateRegistry.registerSavedStateProvider(getRegistryKey(), this);
        restoreState();
        registerPermissions(owner);
    }

    /**
     * Register intent-based permissions with given key.
     * Only one callback can be registered for a certain key.
     * @param key Register the permissions into it.
     * @param owner Lifecycle owner of the launcher.
     * @param callback Callback that is invoked with the result after submitting a permission request.
     */
    protected final void registerIntentLauncher(String key, LifecycleOwner owner, ActivityResultCallback<ActivityResult> callback) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // A second call with the same key replaces the stored launcher. Every call uses up a new
        // request key.
        intentLaunchers.put(key, registry.register(createRequestKey(),
                owner, new ActivityResultContracts.StartActivityForResult(), callback));
    }

    /**
     * Register contract-based permissions with given key.
     * Only one callback can be registered for a certain key.
     * @param key Register the permissions into it.
     * @param owner Lifecycle owner of the launcher.
     * @param callback Callback that is invoked with the result after submitting a permission request.
     */
    protected final void registerContractLauncher(String key, LifecycleOwner owner, ActivityResultCallback<Boolean> callback) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(callback, "callback");
        contractLaunchers.put(key, registry.register(createRequestKey(),
                owner, new ActivityResultContracts.RequestPermission(), callback));
    }

    /**
     * Register your permissions in this method. You can call {@code getIntentLauncher}
     * or {@code getContractLauncher} to access permissions.
     * @param owner Lifecycle owner passed to the registration.
     */
    public abstract void registerPermissions(LifecycleOwner owner);

    /**
     * Use {@code saveState()} to save the state in the instance.
     */
    @Override
    public Bundle saveState() {
        // Holds observerId under stateKey plus whatever the subclass adds in saveExtra.
        Bundle state = new Bundle();
        saveStateTo(state);
        return state;
    }

    /**
     * Create a request key for next permission.
     */
    public String createRequestKey() {
        // Example: with id "x" the keys are "PermissionObserver_x_rq#0", then "#1", and so on.
        // Launchers must be registered in the same order every time for the keys to line up after
        // a restore.
        return "PermissionObserver_" + observerId + "_rq#" + requestCounter.getAndIncrement();
    }

    protected final ActivityResultLauncher<Intent> getIntentLauncher(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Null when no launcher was registered under this key.
        return intentLaunchers.get(key);
    }

    protected final ActivityResultLauncher<String> getContractLauncher(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return contractLaunchers.get(key);
    }

    public final Bundle getSavedState() {
        // Null until onCreate has run, or when no state was saved.
        return savedState;
    }
}
