/*
 * For each Boolean telling whether the service is working, shows or hides a view and refreshes a
 * TextView's leading icon and label from the state's model preference. The preference is read
 * again on each emission, so the icon and text follow a changed preference only when the flow
 * emits.
 */
package com.teltario.filemanager.activity

import android.view.View
import android.widget.TextView
import com.teltario.filemanager.R
import com.teltario.filemanager.service.TextExtractService
import kotlinx.coroutines.flow.FlowCollector
import summary.SummaryState

class ServiceStatusUpdater(
    private val view: View,
    private val summaryState: SummaryState,
    private val textView: TextView,
    private val activity: SummaryActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(isServiceWorking: Boolean) {
        // The icon and text below are refreshed even while this view is hidden.
        view.visibility = if (isServiceWorking) View.VISIBLE else View.GONE

        // Any preference other than OFFLINE or ONLINE clears both the icon and the text.
        val modelPreference = summaryState.modelPreference
        val drawable = when (modelPreference) {
            TextExtractService.ModelPreference.OFFLINE -> activity.getDrawable(R.drawable.ic_summary_service_offline)
            TextExtractService.ModelPreference.ONLINE -> activity.getDrawable(R.drawable.ic_summary_service_online)
            else -> null
        }
        // Only the left drawable is set, and the top, right and bottom drawables are cleared.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

        val criterion = when (modelPreference) {
            TextExtractService.ModelPreference.OFFLINE -> activity.getString(R.string.summary_service_processing_offline)
            TextExtractService.ModelPreference.ONLINE -> activity.getString(R.string.summary_service_processing_online)
            else -> ""
        }
        textView.text = criterion
    }
}
