/*
 * Feeds the state's title flow into a TitleUpdater, so both the top title and the summary title
 * follow it.
 */
package com.teltario.filemanager.activity

import android.widget.TextView
import summary.SummaryState

class TitleCollector(
    private val summaryState: SummaryState?,
    private val mTopTitle: TextView,
    private val mSummaryTitle: TextView
) {
    suspend fun collect() {
        summaryState?.titleFlow?.collect(TitleUpdater(mTopTitle, mSummaryTitle))
    }
}
