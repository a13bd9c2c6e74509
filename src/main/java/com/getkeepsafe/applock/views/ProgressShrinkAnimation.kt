/*
 * Moves every error dot's progress from 0 to its max over the animation and requests a redraw, so
 * onDraw shows the dots falling.
 */
package com.getkeepsafe.applock.views

import android.view.animation.Animation
import android.view.animation.Transformation

class ProgressShrinkAnimation(private val pinTextView: PinTextView) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
        pinTextView.errorDots.forEach { it.progress = interpolatedTime * it.max }
        pinTextView.postInvalidate()
    }

}
