/*
 * Copies each (max, progress) pair from a flow onto a ProgressBar.
 */
package com.teltario.filemanager.activity

import android.widget.ProgressBar
import kotlinx.coroutines.flow.FlowCollector

class ProgressUpdater(
    private val bar: ProgressBar
) : FlowCollector<Pair<Number, Number>> {
    override suspend fun emit(value: Pair<Number, Number>) {
        val (max, progress) = value
        // Max is set first, so the progress is clamped against the new max. toInt truncates, so
        // 7.9 becomes 7.
        bar.max = max.toInt()
        bar.progress = progress.toInt()
    }
}
