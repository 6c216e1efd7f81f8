/*
 * Reacts to each error pair from a flow by relabelling a button, and for an exceeded quota also
 * calls the quota dialog helper. The second element of the pair is ignored.
 */
package com.teltario.filemanager.activity

import android.widget.Button
import com.teltario.filemanager.R
import kotlinx.coroutines.flow.FlowCollector
import summary.SummaryState

class ButtonLabelUpdater(
    private val activity: SummaryActivity,
    private val button: Button
) : FlowCollector<Pair<SummaryState.ErrorType, Any>> {
    override suspend fun emit(value: Pair<SummaryState.ErrorType, Any>) {
        val errorType = value.first
        // The helper is called on every QUOTA_EXCEEDED value, repeats included, before the label
        // is set.
        if (errorType == SummaryState.ErrorType.QUOTA_EXCEEDED) {
            SummaryActivity.showQuotaDialogOf(activity)
        }
        // Network and quota errors get the regenerate label, and every other error type gets the
        // resume label.
        button.text = if (errorType == SummaryState.ErrorType.NETWORK_ERROR || errorType == SummaryState.ErrorType.QUOTA_EXCEEDED) {
            activity.getString(R.string.summary_action_regenerate)
        } else {
            activity.getString(R.string.summary_action_resume)
        }
    }
}
