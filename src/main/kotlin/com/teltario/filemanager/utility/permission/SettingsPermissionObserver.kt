/*
 * Drives the two notification switches on the settings screen, keyed
 * "pref_large_files_notification" and "pref_recent_files_notification". Each key is used three
 * times: for a permission-contract launcher, for an intent launcher, and for a fragment result
 * listener. requestNotificationPermission starts the permission request. On a grant, the switch
 * has d0() called. On a denial, a dialog may be shown. The dialog's positive result opens the
 * app's notification settings through the intent launcher. On return from settings, the switch
 * gets d0() only if notifications are now enabled. No extra state is saved, and the result
 * listeners are set up in onCreate.
 */
package com.teltario.filemanager.utility.permission

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultRegistry
import androidx.lifecycle.LifecycleOwner
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import androidx.savedstate.SavedStateRegistry
import com.teltario.filemanager.R
import com.teltario.filemanager.activity.FileManagerSettingFragment
import dialogs.PermissionDialogFragmentCompat
import utils.LabelUtils

class SettingsPermissionObserver(
    registry: ActivityResultRegistry,
    savedStateRegistry: SavedStateRegistry,
    private val fragment: FileManagerSettingFragment
) :
    BasePermissionObserver(registry, savedStateRegistry) {
    private val savedStateKey: String = "SettingsPermissionObserver" + SAVED_STATE_KEY

    private fun refreshSwitchState(
        fragment: FileManagerSettingFragment,
        prefKey: String,
        result: ActivityResult
    ) {
        // The cast throws if the key is missing or maps to a preference that is not a
        // SwitchPreference.
        val switchPreference = fragment.preferenceManager.findPreference<Preference>(
            prefKey
        ) as SwitchPreference
        val context = fragment.context
        if (context != null) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The ActivityResult is not read; the switch follows the system's current notification
            // state after returning from settings.
            if (notificationManager.areNotificationsEnabled()) {
                switchPreference.d0()
            }
        }
    }

    private fun launchNotificationSettings(key: String, packageName: String) {
        // The key selects which intent launcher is used; if getIntentLauncher returns null,
        // nothing is launched.
        val intentLauncher = getIntentLauncher(key)
        intentLauncher?.launch(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        )
    }

    /**
     * prefKey doubles as the contract launcher key, so it must be one of the two keys registered
     * in registerPermissions for anything to launch.
     */
    fun requestNotificationPermission(prefKey: String) {
        val launcher = getContractLauncher(prefKey)
        launcher?.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun getRegistryKey(): String {
        return savedStateKey
    }

    override fun saveExtra(outState: Bundle) {
        // Do nothing
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        registerFragmentResults(fragment)
    }

    private fun registerFragmentResults(fragment: FileManagerSettingFragment) {
        // Each listener is registered under the same string as its preference key and is tied to
        // the fragment's lifecycle.
        fragment.parentFragmentManager.setFragmentResultListener(
            "pref_large_files_notification",
            fragment
        ) { requestKey: String, result: Bundle ->
            onLargeFilesDialogResult(
                fragment,
                this,
                requestKey,
                result
            )
        }
        fragment.parentFragmentManager.setFragmentResultListener(
            "pref_recent_files_notification",
            fragment
        ) { requestKey: String, result: Bundle ->
            onRecentFilesDialogResult(
                fragment,
                this,
                requestKey,
                result
            )
        }
    }

    private fun onLargeFilesDialogResult(
        fragment: FileManagerSettingFragment,
        observer: SettingsPermissionObserver,
        requestKey: String,
        result: Bundle
    ) {
        // getInt returns 0 when "which" is absent, and BUTTON_POSITIVE is -1, so a missing value
        // opens nothing.
        if (result.getInt("which") == DialogInterface.BUTTON_POSITIVE) {
            val context = fragment.context
            if (context != null) {
                val packageName = context.packageName
                observer.launchNotificationSettings(
                    "pref_large_files_notification",
                    packageName
                )
            }
        }
    }

    private fun onRecentFilesDialogResult(
        fragment: FileManagerSettingFragment,
        observer: SettingsPermissionObserver,
        requestKey: String,
        result: Bundle
    ) {
        if (result.getInt("which") == DialogInterface.BUTTON_POSITIVE) {
            val context = fragment.context
            if (context != null) {
                val packageName = context.packageName
                observer.launchNotificationSettings(
                    "pref_recent_files_notification",
                    packageName
                )
            }
        }
    }

    /**
     * Each key gets two separate launchers, and getContractLauncher and getIntentLauncher look
     * them up independently.
     */
    override fun registerPermissions(owner: LifecycleOwner) {
        registerContractLauncher(
            "pref_large_files_notification",
            owner,
            createSwitchCallback(
                fragment,
                "pref_large_files_notification"
            )
        )
        registerContractLauncher(
            "pref_recent_files_notification",
            owner,
            createSwitchCallback(
                fragment,
                "pref_recent_files_notification"
            )
        )
        registerIntentLauncher(
            "pref_large_files_notification",
            owner,
            createSettingsResultCallback(
                fragment,
                "pref_large_files_notification"
            )
        )
        registerIntentLauncher(
            "pref_recent_files_notification",
            owner,
            createSettingsResultCallback(
                fragment,
                "pref_recent_files_notification"
            )
        )
    }

    private fun showPermissionDialog(fragment: FileManagerSettingFragment, prefKey: String) {
        val title: CharSequence = fragment.getString(R.string.request_permission_alert_title)
        val fillText = fragment.getString(
            R.string.permission_request_dialog_message_deny_notification
        )
        // The deny message is filled with the permission's label, and the positive button text
        // with the system Settings app's label.
        val message: CharSequence = String.format(
            fillText, LabelUtils.getPermissionLabel(
                fragment.context, Manifest.permission.POST_NOTIFICATIONS
            )
        )
        val goSettingsText = fragment.getString(R.string.common_go_to_settings)
        val positiveText: CharSequence = String.format(
            goSettingsText, LabelUtils.getAppLabel(
                fragment.context, "com.android.settings"
            )
        )
        val dialogFragment = PermissionDialogFragmentCompat.newInstance(
            title, message, positiveText, null,
            PermissionDialogFragmentCompat.RequestType.REQUEST_NOTIFICATION_PERMISSION
        )
        // The dialog carries the preference key, matching the key strings the result listeners in
        // registerFragmentResults listen under.
        dialogFragment.setPrefKey(prefKey)
        val fragmentManager = fragment.fragmentManager
        // If the fragment has no fragment manager, the dialog is silently not shown.
        if (fragmentManager != null) {
            dialogFragment.show(fragmentManager, "PermissionDialogFragmentCompat")
        }
    }

    private fun createSwitchCallback(
        fragment: FileManagerSettingFragment,
        prefKey: String
    ): ActivityResultCallback<Boolean> {
        return ActivityResultCallback { result ->
            applySwitchResult(
                fragment,
                prefKey, this, result
            )
        }
    }

    private fun applySwitchResult(
        fragment: FileManagerSettingFragment,
        prefKey: String,
        observer: SettingsPermissionObserver,
        result: Boolean
    ) {
        val switchPreference = fragment.preferenceManager.findPreference<Preference>(
            prefKey
        ) as SwitchPreference
        if (result) {
            switchPreference.d0()
        } else {
            val context = fragment.context
            // When the context is null, the target falls back to S, which is below TIRAMISU, so
            // the dialog is shown.
            var targetSdkVersion = Build.VERSION_CODES.S
            val applicationInfo = context?.applicationInfo
            if (applicationInfo != null) {
                targetSdkVersion = applicationInfo.targetSdkVersion
            }
            // The dialog appears when the system would not show a rationale, or when the target is
            // below 33. For example, with target 34 and a rationale due, no dialog is shown.
            if (!fragment.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) || targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                observer.showPermissionDialog(fragment, prefKey)
            }
        }
    }

    private fun createSettingsResultCallback(
        fragment: FileManagerSettingFragment,
        prefKey: String
    ): ActivityResultCallback<ActivityResult> {
        // The prefKey is captured per callback, so each settings return refreshes only its own
        // switch.
        return ActivityResultCallback { result ->
            refreshSwitchState(
                fragment,
                prefKey, result
            )
        }
    }

    companion object {
        private const val SAVED_STATE_KEY = ".savedState.key"
    }
}
