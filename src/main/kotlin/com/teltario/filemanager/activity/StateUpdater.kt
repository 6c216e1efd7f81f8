/*
 * Shows a failure dialog for each non-null failure pair from a flow.
 */
package com.teltario.filemanager.activity

import kotlinx.coroutines.flow.FlowCollector
import summary.SummaryState

class StateUpdater(
    private val activity: SummaryActivity
) : FlowCollector<Pair<SummaryState.FailureReason, Any>?> {
    override suspend fun emit(value: Pair<SummaryState.FailureReason, Any>?) {
        // Null values are skipped, and only the reason reaches the dialog, not the second element.
        if (value != null) SummaryActivity.showFailDialogOf(activity, value.first)
    }
}
