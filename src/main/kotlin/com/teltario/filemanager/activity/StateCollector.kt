/*
 * Feeds the state's state flow into a StateUpdater that raises failure dialogs on the activity.
 */
package com.teltario.filemanager.activity

import summary.SummaryState

class StateCollector(
    private val summaryState: SummaryState?,
    private val activity: SummaryActivity
) {
    suspend fun collect() {
        summaryState?.stateFlow?.collect(StateUpdater(activity))
    }
}
