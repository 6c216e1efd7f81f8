/*
 * Feeds the state's progress flow into a ProgressUpdater for one progress bar.
 */
package com.teltario.filemanager.activity

import android.widget.ProgressBar
import summary.SummaryState

class ProgressCollector(
    private val summaryState: SummaryState?,
    private val mProgressBar: ProgressBar
) {
    suspend fun collect() {
        // Does nothing when the state or its flow is null.
        summaryState?.progressFlow?.collect(ProgressUpdater(mProgressBar))
    }
}
