/*
 * Maps animation progress through three quadratic pieces that each reach 1 at their right edge.
 * The value climbs to 1 at 0.46667, dips to about 0.956 at 0.6, returns to 1 at 0.73333, dips
 * slightly again and ends at 1.
 */
package com.getkeepsafe.applock.animation2

import android.view.animation.Interpolator

object PiecewiseInterpolator : Interpolator {
    override fun getInterpolation(progress: Float): Float {
        return when {
            progress < firstThreshold -> easeIn(progress)
            // The second boundary is 0.46667 + 0.26666 = 0.73333.
            progress < firstThreshold + segmentWidth -> easeMid(progress)
            else -> easeOut(progress)
        }
    }

    private fun easeIn(progress: Float): Float {
        return 4.592f * progress * progress
    }

    private fun easeMid(progress: Float): Float {
        return 2.5f * progress * progress - 3.0f * progress + 1.85556f
    }

    private fun easeOut(progress: Float): Float {
        return 0.625f * progress * progress - 1.083f * progress + 1.458f
    }
}
