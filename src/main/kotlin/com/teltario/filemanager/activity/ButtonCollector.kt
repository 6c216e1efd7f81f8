/*
 * Feeds the state's button error flow into a ButtonLabelUpdater for one button of the summary
 * activity.
 */
package com.teltario.filemanager.activity

import android.widget.Button
import summary.SummaryState

class ButtonCollector(
    private val summaryState: SummaryState?,
    private val activity: SummaryActivity,
    private val button: Button
) {
    suspend fun collect() {
        // Suspends until the flow ends, and returns at once if the state or flow is null.
        summaryState?.buttonErrorFlow?.collect(ButtonLabelUpdater(activity, button))
    }
}
