// Stand-in for the Reprint fingerprint library (not served), short-named entry points: they go to
// com.github.ajalt.reprint.core.Reprint, where the stand-in's state lives.
package com.github.ajalt.reprint.a

import android.content.Context
import com.github.ajalt.reprint.core.Reprint

/** Why an authentication failed. */
enum class a_2 { NO_HARDWARE, NO_FINGERPRINTS_REGISTERED, SENSOR_FAILED, LOCKED_OUT, TIMEOUT, AUTHENTICATION_FAILED }

/** Hears an authentication's outcome: a(moduleTag) on success, the other a on failure. */
abstract class b_2 {
    abstract fun a(step: Int)
    abstract fun a(failureReason: a_2, lockedOut: Boolean, message: CharSequence?, errorCode: Int, vendorCode: Int)
}

object c_2 {
    @JvmStatic
    fun a(context: Context) = Reprint.initialize(context)

    @JvmStatic
    fun a() = Reprint.isHardwarePresent()

    @JvmStatic
    fun b() = Reprint.hasFingerprintRegistered()

    @JvmStatic
    fun a(listener: b_2, restartCount: Int) = Reprint.authenticate(listener, restartCount)

    @JvmStatic
    fun c() = Reprint.cancelAuthentication()
}
