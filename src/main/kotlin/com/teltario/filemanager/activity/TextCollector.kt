/*
 * Feeds the state's text flow into a TextUpdater, and does nothing if the state or flow is null.
 */
package com.teltario.filemanager.activity

import android.widget.TextView
import summary.SummaryState

class TextCollector(
    private val summaryState: SummaryState?,
    private val view: TextView
) {
    suspend fun collect() {
        summaryState?.textFlow?.collect(TextUpdater(view))
    }
}
