/*
 * Feeds the state's service-status flow into a ServiceStatusUpdater, which also needs the state
 * itself to read its model preference.
 */
package com.teltario.filemanager.activity

import android.view.View
import android.widget.TextView
import summary.SummaryState

class ServiceStatusCollector(
    private val summaryState: SummaryState?,
    private val view: View,
    private val textView: TextView,
    private val activity: SummaryActivity
) {
    suspend fun collect() {
        // The early return lets a non-null state reach the updater. A null flow still does
        // nothing.
        summaryState ?: return
        summaryState.serviceStatusFlow?.collect(
            ServiceStatusUpdater(view, summaryState, textView, activity)
        )
    }
}
