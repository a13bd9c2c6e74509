/*
 * Breakpoints for the piecewise interpolator: the first piece ends at 0.46667, the second spans
 * 0.26666.
 */
package com.getkeepsafe.applock.animation2

val firstThreshold = 0.46667f
val segmentWidth = 0.26666f
