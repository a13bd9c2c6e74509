package com.getkeepsafe.applock.animation

/**
 * Compared with a strict greater-than, so 3 does not count as consumed.
 */
object FlingConstants {
    /**
     * Position of the list's first child above which a fling with negative velocity
     * is passed on as consumed.
     */
    val velocityThreshold = 3
}
