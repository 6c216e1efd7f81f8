/*
 * Flow collector that recreates the activity on every emitted pair, logging the pair at verbose
 * level before recreating.
 */
package com.teltario.filemanager.activity

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class RecreateOnTargetChange(
    private val activity: SummaryActivity,
) : FlowCollector<Pair<*, *>> {
    override suspend fun emit(value: Pair<*, *>) {
        Log.v("SummaryActivity", "recreate activity because target is changed: $value")
        activity.recreate()
    }
}
