/*
 * Returns the activity's default ViewModel provider factory, reading it from the activity each
 * time it is invoked.
 */
package com.teltario.filemanager.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactory(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
