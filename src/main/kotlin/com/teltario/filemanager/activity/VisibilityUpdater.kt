/*
 * Shows or hides a view for each Boolean from a flow, then asks the activity to rebuild its
 * options menu.
 */
package com.teltario.filemanager.activity

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

class VisibilityUpdater(
    private val view: View,
    private val activity: SummaryActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(isVisible: Boolean) {
        view.visibility = if (isVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Called on every value, changed or not, so the menu is prepared again after each
        // visibility update.
        activity.invalidateOptionsMenu()
    }
}
