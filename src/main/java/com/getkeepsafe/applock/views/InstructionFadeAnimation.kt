/*
 * Cross-fades the PIN view to its instruction message: instructionAlpha follows animation time,
 * while the other two alphas are scaled down on every frame.
 */
package com.getkeepsafe.applock.views

import android.view.animation.Animation
import android.view.animation.Transformation

class InstructionFadeAnimation(private val pinTextView: PinTextView) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
        pinTextView.instructionAlpha = interpolatedTime
        // The current value is multiplied again on each frame, so the fade compounds and reaches 0
        // at time 1.
        pinTextView.errorAlpha *= 1 - interpolatedTime
        pinTextView.pinAlpha *= 1 - interpolatedTime
        pinTextView.postInvalidate()
    }

}
