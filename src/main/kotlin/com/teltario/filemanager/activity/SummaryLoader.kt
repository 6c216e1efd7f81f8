/*
 * Connects the summary view model to the screen by looking up the activity's view model,
 * collecting its summary flow and binding each emission through a SummaryBinder built over the
 * supplied views. The collect call suspends for as long as the flow keeps emitting, so invoke runs
 * as long as the calling coroutine does. The scope passed to invoke is forwarded to the binder
 * rather than used here.
 */
package com.teltario.filemanager.activity

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.CoroutineScope

/**
 * Collects the activity view model's summary flow and binds every emission
 * to the given views.
 */
internal class SummaryLoader(
    private val activity: SummaryActivity,
    private val titleText: TextView,
    private val pathText: TextView,
    private val detailsContainer: View,
    private val animationView: LottieAnimationView,
    private val emptyView: View,
    private val nameText: TextView,
    private val scrollView: ScrollView,
    private val progressBar: ProgressBar,
    private val confirmButton: Button,
    private val cancelButton: Button,
    private val divider: View,
    private val actionButton: Button,
    private val sizeText: TextView,
    private val dateText: TextView,
    private val typeText: TextView,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The binder's parameter names differ from these view names (titleText becomes nameView,
        // emptyView becomes serviceStatusView, actionButton becomes cancelButton), so check how
        // the binder uses each argument before changing any pairing here.
        SummaryActivity.getViewModelOf(activity).summaryFlow().collect(
            SummaryBinder(
                nameView = titleText,
                baseNameView = pathText,
                scope = scope,
                statusView = detailsContainer,
                activity = activity,
                animationView = animationView,
                serviceStatusView = emptyView,
                serviceStatusTextView = nameText,
                scrollView = scrollView,
                progressBar = progressBar,
                primaryButton = confirmButton,
                secondaryButton = cancelButton,
                buttonContainerView = divider,
                cancelButton = actionButton,
                titleView = sizeText,
                subtitleView = dateText,
                textView = typeText,
            )
        )
    }
}
