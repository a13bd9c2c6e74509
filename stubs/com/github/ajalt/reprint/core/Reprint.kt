// Stand-in for the Reprint fingerprint library (not served): this device has no fingerprint sensor
// unless a test's own call sets one (setSensor) and what the next touch gives (setNextResult). The
// short-named entry points (com.github.ajalt.reprint.a.c_2) go to this same state.
package com.github.ajalt.reprint.core

import android.content.Context
import com.github.ajalt.reprint.a.a_2
import com.github.ajalt.reprint.a.b_2

object Reprint {
    private const val MODULE_TAG = 1
    private var hardwarePresent = false
    private var fingerprintRegistered = false
    private var nextResult: Boolean? = null
    private var listener: b_2? = null
    private var restartsLeft = 0

    @JvmStatic
    fun isHardwarePresent() = hardwarePresent

    @JvmStatic
    fun hasFingerprintRegistered() = hardwarePresent && fingerprintRegistered

    /** Looks for the sensor: none, until a test sets one. */
    internal fun initialize(context: Context) {
        // The context is ignored and no sensor is reported, unlike Reprint, which loads its
        // fingerprint modules here and asks the device's hardware.
        setSensor(false, false)
    }

    /** Listens for a finger; after a failed touch it keeps listening up to restartCount times. */
    internal fun authenticate(listener: b_2, restartCount: Int) {
        when {
            !hardwarePresent -> listener.a(a_2.NO_HARDWARE, true, null, 0, 0)
            !fingerprintRegistered -> listener.a(a_2.NO_FINGERPRINTS_REGISTERED, true, null, 0, 0)
            else -> {
                this.listener = listener
                restartsLeft = restartCount
                deliver()
            }
        }
    }

    internal fun cancelAuthentication() {
        listener = null
    }

    /** For tests only: whether there is a sensor and a fingerprint enrolled on it. */
    @JvmStatic
    fun setSensor(hardwarePresent: Boolean, fingerprintRegistered: Boolean) {
        this.hardwarePresent = hardwarePresent
        this.fingerprintRegistered = fingerprintRegistered
        nextResult = null
        listener = null
    }

    /** For tests only: the next touch matches (true) or not; it reaches the listener now if one listens. */
    @JvmStatic
    fun setNextResult(success: Boolean) {
        nextResult = success
        deliver()
    }

    private fun deliver() {
        val listener = listener ?: return
        val success = nextResult ?: return
        nextResult = null
        if (success) {
            this.listener = null
            listener.a(MODULE_TAG)
        } else {
            val fatal = restartsLeft-- <= 0
            if (fatal) this.listener = null
            listener.a(a_2.AUTHENTICATION_FAILED, fatal, "Fingerprint not recognized", MODULE_TAG, 0)
        }
    }
}
