/*
 * Gives the activity's ViewModel store on each call, scoping resolved ViewModels to that activity.
 */
package com.teltario.filemanager.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStore(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
