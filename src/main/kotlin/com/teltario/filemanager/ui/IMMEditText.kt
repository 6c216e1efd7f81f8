package com.teltario.filemanager.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that restarts the input method after a configuration change
 * and shows the soft keyboard again when its window regains focus while the
 * view itself is focused.
 */
class IMMEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (context != null) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Restart only when this view is the input method's current target, so other fields
            // keep their connection.
            if (imm.isActive(this)) {
                imm.restartInput(this)
            }
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus() && isFocused) {
            // Posted so the keyboard request runs after this focus change has finished
            // dispatching, not during it.
            post {
                val imm: InputMethodManager = context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(this, 0)
            }
        }
    }
}
