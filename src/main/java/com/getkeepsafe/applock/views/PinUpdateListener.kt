/*
 * Redraws the PIN view on each frame of a dot's grow-in, and cancels the animator when pinDots has
 * fewer entries than index, for example index 3 with 2 dots.
 */
package com.getkeepsafe.applock.views

import android.animation.ObjectAnimator
import android.animation.ValueAnimator

class PinUpdateListener(private val animator: ObjectAnimator,
                        private val pinTextView: PinTextView,
                        private val index: Int) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        if (index > pinTextView.pinDots.size) {
            animator.cancel()
        }

        pinTextView.postInvalidate()
    }

}
