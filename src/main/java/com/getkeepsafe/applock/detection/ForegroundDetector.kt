/*
 * Contract for sources that name the current foreground package, or null.
 */
package com.getkeepsafe.applock.detection

interface ForegroundDetector {
    val available: Boolean
    fun getForegroundPackage(): String?
}
