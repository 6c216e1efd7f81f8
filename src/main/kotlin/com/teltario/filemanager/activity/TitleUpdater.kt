/*
 * Writes each title from a flow into two TextViews, so both show the latest string.
 */
package com.teltario.filemanager.activity

import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector

class TitleUpdater(
    private val topTitle: TextView,
    private val summaryTitle: TextView
) : FlowCollector<String> {
    override suspend fun emit(title: String) {
        topTitle.text = title
        summaryTitle.text = title
    }
}
