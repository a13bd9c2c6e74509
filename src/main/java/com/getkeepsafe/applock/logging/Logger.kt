/*
 * Gives Java code a static Logger.error, through @JvmStatic, that logs a throwable under a Timber
 * tag.
 */
package com.getkeepsafe.applock.logging

import timber.log.Timber

/**
 * Error log for Java callers, through Timber.
 */
object Logger {
    @JvmStatic
    fun error(tag: String, message: String, t: Throwable) {
        Timber.tag(tag).e(t, message)
    }
}
