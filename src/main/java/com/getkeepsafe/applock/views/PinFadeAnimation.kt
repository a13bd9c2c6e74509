/*
 * Cross-fades the PIN view back to its dots: pinAlpha follows animation time, while the error and
 * instruction alphas are scaled down on every frame.
 */
package com.getkeepsafe.applock.views

import android.view.animation.Animation
import android.view.animation.Transformation

class PinFadeAnimation(private val pinTextView: PinTextView) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
        pinTextView.pinAlpha = interpolatedTime
        // The current value is multiplied again on each frame, so the fade compounds and reaches 0
        // at time 1.
        pinTextView.errorAlpha *= 1 - interpolatedTime
        pinTextView.instructionAlpha *= 1 - interpolatedTime
        pinTextView.postInvalidate()
    }

}
