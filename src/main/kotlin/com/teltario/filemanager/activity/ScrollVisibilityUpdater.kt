/*
 * Shows or hides a ScrollView for each Boolean from a flow.
 */
package com.teltario.filemanager.activity

import android.view.View
import android.widget.ScrollView
import kotlinx.coroutines.flow.FlowCollector

class ScrollVisibilityUpdater(
    private val scrollView: ScrollView
) : FlowCollector<Boolean> {
    override suspend fun emit(isScrollViewVisible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        scrollView.visibility = if (isScrollViewVisible) View.VISIBLE else View.GONE
    }
}
