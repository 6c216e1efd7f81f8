/*
 * Feeds the state's visibility flow into a VisibilityUpdater for one view, and does nothing if the
 * state or flow is null.
 */
package com.teltario.filemanager.activity

import android.view.View
import summary.SummaryState

class VisibilityCollector(
    private val summaryState: SummaryState?,
    private val view: View,
    private val activity: SummaryActivity
) {
    suspend fun collect() {
        summaryState?.visibilityFlow?.collect(VisibilityUpdater(view, activity))
    }
}
