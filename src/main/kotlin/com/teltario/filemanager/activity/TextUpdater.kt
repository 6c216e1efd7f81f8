/*
 * Writes each string from a flow into a TextView, replacing the previous text.
 */
package com.teltario.filemanager.activity

import android.widget.TextView
import kotlinx.coroutines.flow.FlowCollector

class TextUpdater(
    private val view: TextView
) : FlowCollector<String> {
    override suspend fun emit(text: String) {
        view.text = text
    }
}
