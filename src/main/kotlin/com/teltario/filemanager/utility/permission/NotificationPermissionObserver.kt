/*
 * Asks for the notification permission once storage access is in place, and keeps the request
 * pending until then. On start, if storage is restricted or the app is not the external storage
 * manager, it only marks a request as pending. If the storage group permission is held, it
 * recomputes shouldRequest and launches the request. Otherwise it marks the request pending and
 * listens to the default shared preferences, launching once the storage group's key changes while
 * that permission is held. pendingRequest is written to the saved Bundle and read back in
 * onCreate, so it survives recreation.
 */
package com.teltario.filemanager.utility.permission

import android.Manifest
import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultRegistry
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import utils.PermissionUtils
import utils.PermissionUtils.Group
import utils.StorageUtils

@TargetApi(Build.VERSION_CODES.TIRAMISU)
class NotificationPermissionObserver(
    registry: ActivityResultRegistry,
    savedStateRegistry: SavedStateRegistry,
    private val context: Context
) :
    BasePermissionObserver(registry, savedStateRegistry),
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val savedStateKey: String = "NotificationPermissionObserver" + SAVED_STATE_KEY

    private val pendingRequestKey: String =
        "NotificationPermissionObserver" + PENDING_REQUEST_KEY

    private val requestKey: String = REQUEST_KEY

    private var pendingRequest = false

    private lateinit var sharedPreferences: SharedPreferences

    private var shouldRequest = true

    private var registered = false

    /**
     * Construction throws for apps targeting below API 33, so callers must check the target SDK
     * before creating this observer.
     */
    init {
        val applicationInfo = context.applicationInfo
        if (applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
            throw UnsupportedOperationException(
                "Unsupported below target T"
            )
        }
    }

    override fun getRegistryKey(): String {
        return savedStateKey
    }

    override fun saveExtra(outState: Bundle) {
        outState.putBoolean(pendingRequestKey, pendingRequest)
    }

    override fun onResume(owner: LifecycleOwner) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Ask only while notifications are off and a request is pending or the process is exactly STARTED
        shouldRequest = !notificationManager.areNotificationsEnabled() &&
            (pendingRequest || ProcessLifecycleOwner.get()
                .lifecycle.currentState == Lifecycle.State.STARTED)
    }

    override fun onStop(owner: LifecycleOwner) {
        unregisterPrefListener()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // savedState is null on a first creation, which gives false here.
        pendingRequest = savedState?.getBoolean(pendingRequestKey) ?: false
    }

    override fun onStart(owner: LifecycleOwner) {
        if (StorageUtils.isRestricted(
                context
            ) ||
            !Environment.isExternalStorageManager()
        ) {
            // Nothing is launched on this branch; the request stays pending for a later start.
            pendingRequest = true
        } else if (PermissionUtils.hasPermission(
                context,
                Group.STORAGE
            )
        ) {
            // onResume is called directly so shouldRequest is recomputed before the launch check,
            // since onStart runs before the lifecycle's own onResume.
            onResume(owner)
            launchPermissionRequest()
        } else {
            pendingRequest = true
            registerPrefListener()
        }
    }

    override fun registerPermissions(owner: LifecycleOwner) {
        registerContractLauncher(requestKey, owner, ActivityResultCallback { isGranted: Boolean? ->
            onPermissionResult(
                isGranted
            )
        })
    }

    private fun onPermissionResult(isGranted: Boolean?) {
        // Do nothing
    }

    private fun launchPermissionRequest() {
        if (shouldRequest) {
            getContractLauncher(requestKey)?.launch(Manifest.permission.POST_NOTIFICATIONS)
            // Both flags are cleared after a launch, so a second call does nothing until onResume
            // sets shouldRequest again.
            shouldRequest = false
            pendingRequest = false
        }
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // The pref-change path uses shouldRequest as last computed by onResume; it does not
        // recompute it.
        if (key != null && key == PermissionUtils.getPreferenceKey(
                Group.STORAGE
            ) &&
            PermissionUtils.hasPermission(context, Group.STORAGE)
        ) {
            launchPermissionRequest()
        }
    }

    private fun registerPrefListener() {
        // The registered flag keeps the listener from being added twice, and onStop does not touch
        // the lateinit preferences when nothing was registered.
        if (!registered) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this)
            registered = true
        }
    }

    private fun unregisterPrefListener() {
        if (registered) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            registered = false
        }
    }

    companion object {
        private const val SAVED_STATE_KEY = ".savedState.key"
        private const val PENDING_REQUEST_KEY = ".pendingRequest.key"
        private const val REQUEST_KEY = "NotificationPermissionRequestKey"
    }
}
