/*
 * Feeds the state's animation flow into an AnimationUpdater for one Lottie view.
 */
package com.teltario.filemanager.activity

import com.airbnb.lottie.LottieAnimationView
import summary.SummaryState

class AnimationCollector(
    private val summaryState: SummaryState?,
    private val view: LottieAnimationView
) {
    suspend fun collect() {
        // Does nothing when the state or its flow is null.
        summaryState?.animationFlow?.collect(AnimationUpdater(view))
    }
}
