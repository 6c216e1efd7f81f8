/*
 * Hands out the activity's ViewModel store, so ViewModels resolved through it are scoped to that
 * activity.
 */
package com.teltario.filemanager.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityOwnedViewModelStore(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
