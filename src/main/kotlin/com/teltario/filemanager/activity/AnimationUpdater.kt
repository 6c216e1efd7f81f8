/*
 * Turns each Boolean from a flow into play or pause on a Lottie animation view.
 */
package com.teltario.filemanager.activity

import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.flow.FlowCollector

class AnimationUpdater(
    private val animationView: LottieAnimationView
) : FlowCollector<Boolean> {
    override suspend fun emit(playAnimation: Boolean) {
        if (playAnimation) {
            animationView.playAnimation()
        } else {
            animationView.pauseAnimation()
            // Pausing and then seeking to frame 50 leaves the same still frame each time the value
            // is false.
            animationView.setFrame(50)
        }
    }
}
