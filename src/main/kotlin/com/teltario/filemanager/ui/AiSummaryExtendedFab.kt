/*
 * Extended floating action button that shows a bubble tip popup above itself, at most three times,
 * counted in default shared preferences. The overridden F and y hand the superclass an
 * AnimationCallback whose c posts showTips and whose b dismisses the popup. popupWindow holds the
 * live popup; its dismiss listener clears it, it is re-anchored after configuration changes and
 * dismissed when the view leaves its window.
 */
package com.teltario.filemanager.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.preference.PreferenceManager
import com.teltario.filemanager.R
import com.daasuu.bl.BubbleLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.shape.ShapeAppearanceModel
import popup.PopupHelper
import util.DisplayUtils

class AiSummaryExtendedFab(
    context: Context,
    attrs: AttributeSet?,
) : ExtendedFloatingActionButton(context, attrs) {
    /**
     * Live tip popup or null; reset to null by the popup's dismiss listener.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Read fresh from preferences on every access, 0 when never written.
     */
    private val tipsShowsCount: Int
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getInt(PREF_SUMMARY_TIPS_SHOWS_COUNT, 0)
        }

    /**
     * Aligns the popup's right edge with the button's and its bottom 10 dp above the button's top,
     * in window coordinates; e.g. button at (500, 1200), width 200, popup 300x150, 10 dp = 30 px
     * gives (400, 1020).
     */
    private fun computeAnchorPosition(width: Int, height: Int): Pair<Int, Int> {
        val fabLocation = IntArray(2)
        getLocationInWindow(fabLocation)
        val x = fabLocation[0] + measuredWidth - width
        val y = fabLocation[1] - height - DisplayUtils.dpToPx(context, 10)
        return x to y
    }

    /**
     * True only for stored counts 0, 1 and 2.
     */
    private fun canShowTips(): Boolean = tipsShowsCount < PREF_SUMMARY_MAX_TIPS_SHOWS_COUNT

    private fun dismissPopup() {
        popupWindow?.dismiss()
    }

    /**
     * apply writes asynchronously; stores the current count plus one.
     */
    private fun incrementTipsShownCount() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(PREF_SUMMARY_TIPS_SHOWS_COUNT, tipsShowsCount + 1)
            .apply()
    }

    private fun showTips() {
        if (!canShowTips()) {
            return
        }

        val inflater = LayoutInflater.from(context)
        // The cast throws if the layout's root is not a BubbleLayout.
        val root = inflater.inflate(R.layout.tips_summary, null) as BubbleLayout

        root.findViewById<View>(android.R.id.icon)?.setOnClickListener {
            dismissPopup()
        }

        // When createPopup returns null nothing is shown, yet popupWindow is still assigned and
        // the count still incremented.
        val popup = PopupHelper.createPopup(context, root)
        if (popup != null) {
            // UNSPECIFIED lets the content report its natural size, which anchoring needs before
            // the popup is placed.
            val widthSpec =
                View.MeasureSpec.makeMeasureSpec(popup.contentView.width, View.MeasureSpec.UNSPECIFIED)
            val heightSpec =
                View.MeasureSpec.makeMeasureSpec(popup.contentView.height, View.MeasureSpec.UNSPECIFIED)
            popup.contentView.measure(widthSpec, heightSpec)

            val anchor =
                computeAnchorPosition(
                    popup.contentView.measuredWidth,
                    popup.contentView.measuredHeight
                )
            // Gravity 0 makes the offsets absolute from the window's top-left.
            popup.showAtLocation(this@AiSummaryExtendedFab, 0, anchor.first, anchor.second)

            // Popup width minus 21 dp, then minus the arrow width, is passed to the bubble layout.
            val anchorOffset = popup.contentView.measuredWidth - DisplayUtils.dpToPx(context, 21)
            root.e(anchorOffset - root.arrowWidth)

            popup.setOnDismissListener {
                popupWindow = null
            }
        }

        popupWindow = popup
        incrementTipsShownCount()
    }

    /**
     * Calls the superclass G with an AnimationCallback that has no delegate.
     */
    override fun F() {
        super.G(AnimationCallback(null))
    }

    /**
     * Posting defers re-anchoring so position and size are read after the view has had a chance to
     * relayout for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        popupWindow?.let { popup ->
            post {
                val anchor = computeAnchorPosition(
                    popup.contentView.measuredWidth,
                    popup.contentView.measuredHeight
                )
                popup.update(anchor.first, anchor.second, popup.width, popup.height)
            }
        }
    }

    /**
     * Dismisses first so the popup does not outlive the window it was shown over.
     */
    override fun onDetachedFromWindow() {
        dismissPopup()
        super.onDetachedFromWindow()
    }

    /**
     * Does not call super, so shape changes are dropped with only a warning.
     */
    override fun setShapeAppearanceModel(shapeAppearanceModel: ShapeAppearanceModel) {
        Log.w(
            TAG,
            "$TAG manages its own background and doesn't support setShapeAppearanceModel"
        )
    }

    /**
     * Calls the superclass z with an AnimationCallback that has no delegate.
     */
    override fun y() {
        super.z(AnimationCallback(null))
    }

    inner class AnimationCallback(
        private val delegate: ExtendedFloatingActionButton.OnChangedCallback?,
    ) : ExtendedFloatingActionButton.OnChangedCallback() {
        override fun b(view: ExtendedFloatingActionButton?) {
            dismissPopup()
        }

        /**
         * Posting runs showTips on a later message-loop pass; the delegate is then notified.
         */
        override fun c(view: ExtendedFloatingActionButton?) {
            view?.post {
                showTips()
            }
            delegate?.c(view)
        }
    }

    companion object {
        private const val TAG = "AiSummaryExtendedFab"
        private const val PREF_SUMMARY_TIPS_SHOWS_COUNT = "pref_tips_shows_count"
        private const val PREF_SUMMARY_MAX_TIPS_SHOWS_COUNT = 3
    }
}
