/*
 * Reads and writes app-lock settings in the default preferences file. These settings are the set
 * of monitored package names, a lock type worked out from the stored master password, and a PIN
 * timeout stored by enum name. Each write goes through an editor. It is committed synchronously
 * only when shouldCommit() returns true, and applied in the background otherwise.
 */
package com.getkeepsafe.applock.preferences

import android.content.Context
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.views.LockType

object AppLockSettings {
    /**
     * Each option pairs a delay in seconds with a string resource; SCREEN_OFF uses -1, so its
     * delayMillis is -1000.
     */
    enum class PinTimeout(private val delaySeconds: Int, private val descriptionRes: Int) {
        IMMEDIATE(0, R.string.settings_pin_timeout_option_immediate),
        TEN_SECONDS(10, R.string.settings_pin_timeout_option_seconds),
        THIRTY_SECONDS(30, R.string.settings_pin_timeout_option_seconds),
        SIXTY_SECONDS(60, R.string.settings_pin_timeout_option_seconds),
        FIVE_MINUTES(5 * 60, R.string.settings_pin_timeout_option_minutes),
        SCREEN_OFF(-1, R.string.settings_pin_timeout_option_screen_off),;

        val delayMillis: Long
            get() = delaySeconds * 1000L

        fun describe(context: Context): String {
            return when (this) {
                IMMEDIATE, SCREEN_OFF -> context.getString(descriptionRes)
                // The minutes string gets 300 / 60 = 5, while the seconds options pass their raw
                // count, such as 30.
                FIVE_MINUTES -> context.getString(descriptionRes, delaySeconds / 60)
                else -> context.getString(descriptionRes, delaySeconds)
            }
        }
    }

    private var useCommit = false

    fun shouldCommit() = useCommit

    fun getPackageNames(context: Context): Set<String> {
        return context.prefs().getStringSetPref(PreferenceKeys.MONITORED_PACKAGES)
    }

    fun setPackageNames(context: Context, packageNames: Set<String>) {
        val editor = context.prefs().edit()
        editor.putStringSet(PreferenceKeys.MONITORED_PACKAGES, packageNames)
        // Also stores the set as a plain string next to it
        editor.putString("WORKAROUND", packageNames.toString())
        if (shouldCommit()) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    fun addMonitoredPackage(context: Context, packageName: String): Int {
        // Set addition ignores a duplicate, so adding an already monitored name rewrites the same
        // set and returns the unchanged size.
        val set = getPackageNames(context) + packageName
        setPackageNames(context, set)
        return set.size
    }

    fun removeMonitoredPackage(context: Context, packageName: String): Int {
        val set = getPackageNames(context) - packageName
        setPackageNames(context, set)
        return set.size
    }

    fun getLockType(context: Context): LockType {
        val pw = context.prefs().getStringPref(PreferenceKeys.MASTER_PASSWORD)
        if (pw == null || pw.isBlank()) {
            return LockType.PIN
        }

        // A password with at least one digit, such as 1234, reads as PIN; one with no digits, such
        // as abc, reads as PATTERN.
        val digit = pw.any { it.isDigit() }
        return if (digit) LockType.PIN else LockType.PATTERN
    }

    fun getPinTimeout(context: Context): PinTimeout {
        // With nothing stored, the default name IMMEDIATE is used; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        val timeoutName = context.prefs().getString(PreferenceKeys.PIN_TIMEOUT, PinTimeout.IMMEDIATE.name)
        return PinTimeout.valueOf(timeoutName!!)
    }
}
