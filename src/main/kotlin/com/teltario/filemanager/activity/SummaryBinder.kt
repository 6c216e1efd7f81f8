/*
 * Binds one SummaryState to the views of a summary screen. Each emitted state sets the file name
 * texts at once, then launches one coroutine per flow, or per combination of flows, in the given
 * scope. Each coroutine changes visibility, text or enabled state of its views as values arrive.
 * The binder is a FlowCollector, so collecting a flow of states into it runs bindSummary once per
 * state. A null state sets the name texts to null, and every launched coroutine ends straight
 * away.
 */
package com.teltario.filemanager.activity

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.apache.commons.io.FilenameUtils
import summary.SummaryState

/**
 * Takes the views, the activity and the coroutine scope through the constructor, so it holds no
 * state beyond these references.
 */
class SummaryBinder(
    nameView: TextView,
    baseNameView: TextView,
    scope: kotlinx.coroutines.CoroutineScope,
    statusView: View,
    activity: SummaryActivity,
    animationView: LottieAnimationView,
    serviceStatusView: View,
    serviceStatusTextView: TextView,
    scrollView: ScrollView,
    progressBar: ProgressBar,
    primaryButton: Button,
    secondaryButton: Button,
    buttonContainerView: View,
    cancelButton: Button,
    titleView: TextView,
    subtitleView: TextView,
    textView: TextView
) : kotlinx.coroutines.flow.FlowCollector<SummaryState?> {

    private val nameView: TextView = nameView
    private val baseNameView: TextView = baseNameView
    /**
     * Every coroutine launched by bindSummary runs here. Collection stops only when this scope is
     * cancelled or the flow completes.
     */
    private val scope: kotlinx.coroutines.CoroutineScope = scope
    private val statusView: View = statusView
    private val activity: SummaryActivity = activity
    private val animationView: LottieAnimationView = animationView
    private val serviceStatusView: View = serviceStatusView
    private val serviceStatusTextView: TextView = serviceStatusTextView
    private val scrollView: ScrollView = scrollView
    private val progressBar: ProgressBar = progressBar
    private val primaryButton: Button = primaryButton
    private val secondaryButton: Button = secondaryButton
    private val buttonContainerView: View = buttonContainerView
    private val cancelButton: Button = cancelButton
    private val titleView: TextView = titleView
    private val subtitleView: TextView = subtitleView
    private val textView: TextView = textView

    /**
     * Called for each value when a flow of states is collected into this binder.
     */
    override suspend fun emit(state: SummaryState?) {
        bindSummary(state)
    }

    /**
     * Returns as soon as all coroutines are launched. It does not wait for any of the flows.
     */
    suspend fun bindSummary(state: SummaryState?) {
        nameView.text = state?.getFileName()
        // FilenameUtils drops the path and the last extension, so "docs/report.final.pdf" becomes
        // "report.final". A null name gives null.
        baseNameView.text = FilenameUtils.getBaseName(state?.getFileName())
        scope.launch {
            state?.statusBarVisibility?.collect { visible ->
                statusView.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
        scope.launch {
            state?.animationVisible?.collect { visible ->
                animationView.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
        scope.launch {
            // A resource id of 0 means no status. The view is hidden and the last text is left in
            // place.
            state?.serviceStatus?.collect { statusResId ->
                serviceStatusView.visibility = if (statusResId != 0) View.VISIBLE else View.GONE
                if (statusResId != 0) {
                    serviceStatusTextView.text = activity.getString(statusResId)
                }
            }
        }
        scope.launch {
            // combine emits only after both flows have emitted once. The scroll view stays visible
            // while running even if showScroll is false, for example showScroll=false and
            // running=true gives VISIBLE.
            state?.showScroll?.combine(state.running) { showScroll, isRunning -> isRunning || showScroll }
                ?.collect { show -> scrollView.visibility = if (show) View.VISIBLE else View.GONE }
        }
        scope.launch {
            // The bar shows while either progressing or running is true.
            state?.progressing?.combine(state.running) { isProgressing, isRunning -> isProgressing || isRunning }
                ?.collect { show -> progressBar.visibility = if (show) View.VISIBLE else View.GONE }
        }
        scope.launch {
            state?.showPrimaryButton?.collect { visible ->
                primaryButton.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
        scope.launch {
            // The secondary button shows when progressing or the cancel button is shown. The
            // container shows when either button is shown. For example, progressing=false,
            // showCancel=false and showPrimary=true gives a GONE secondary button and a VISIBLE
            // container. The secondary visibility is set inside the combine step, so it changes on
            // every new combination.
            state?.progressing?.combine(state.showCancelButton) { isProgressing, showCancel -> isProgressing || showCancel }
                ?.combine(state.showPrimaryButton) { showSecondary, showPrimary ->
                    secondaryButton.visibility = if (showSecondary) View.VISIBLE else View.GONE
                    showSecondary || showPrimary
                }
                ?.collect { showContainer ->
                    buttonContainerView.visibility = if (showContainer) View.VISIBLE else View.GONE
                }
        }
        scope.launch {
            // On true the activity is finished first, and then setRunning is called. Each value,
            // true or false, is passed to setRunning unchanged.
            state?.cancelled?.collect { isCancelled ->
                if (isCancelled) {
                    android.util.Log.v("SummaryActivity", "receive cancelled, finish activity")
                    activity.finish()
                }
                SummaryActivity.setRunning(activity, isCancelled)
            }
        }
        scope.launch {
            state?.showCancelButton?.collect { show ->
                if (show) {
                    cancelButton.visibility = View.VISIBLE
                } else {
                    cancelButton.visibility = View.GONE
                }
            }
        }
        scope.launch {
            // Nothing is drawn until both title and caption have emitted. A state that is neither
            // Visible nor Hidden leaves the view as it was.
            state?.let { s ->
                s.titleState.combine(s.captionState) { title, caption -> title to caption }
                    .collect { (titleState, captionState) ->
                        if (titleState is SummaryState.TitleState.Visible) {
                            // The resource id is resolved through the view's own context.
                            titleView.text = titleView.context.getString(titleState.getTitleResId())
                            titleView.setVisibility(View.VISIBLE)
                        } else if (titleState is SummaryState.TitleState.Hidden) {
                            titleView.setVisibility(View.GONE)
                        }
                        if (captionState is SummaryState.CaptionState.Visible) {
                            subtitleView.text = subtitleView.context.getString(captionState.getCaptionResId())
                            subtitleView.setVisibility(View.VISIBLE)
                        } else if (captionState is SummaryState.CaptionState.Hidden) {
                            subtitleView.setVisibility(View.GONE)
                        }
                    }
            }
        }
        scope.launch {
            state?.let { s ->
                s.textState.collect { textState ->
                    when (textState) {
                        is SummaryState.TextState.Visible -> {
                            textView.text = textView.context.getString(textState.getTextResId())
                            textView.setVisibility(View.VISIBLE)
                        }
                        is SummaryState.TextState.Hidden -> {
                            textView.setVisibility(View.GONE)
                        }
                    }
                }
            }
        }
        scope.launch {
            // Uses the same progressing-or-running rule as the earlier progress bar coroutine.
            state?.let { s ->
                s.progressing.combine(s.running) { isProgressing, isRunning -> isProgressing || isRunning }.collect { isProgressing ->
                    progressBar.visibility = if (isProgressing) View.VISIBLE else View.GONE
                }
            }
        }
        scope.launch {
            state?.let { s ->
                s.uiState.collect { uiState ->
                    if (uiState is SummaryState.State.Cancelling) {
                        Log.v("SummaryActivity", "Cancelling")
                    }
                }
            }
        }
        scope.launch {
            state?.let { s ->
                s.cancelled.combine(s.showCancelButton) { isCancelling, showCancelButton -> isCancelling to showCancelButton }
                    .collect { (isCancelling, showCancelButton) ->
                        if (isCancelling) {
                            cancelButton.setEnabled(false)
                        } else if (showCancelButton) {
                            cancelButton.setEnabled(true)
                        }
                    }
            }
        }
    }
}
