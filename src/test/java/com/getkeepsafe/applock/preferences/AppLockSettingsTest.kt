/*
 * Tests AppLockSettings on the app's default preferences: the monitored package set, the lock type
 * inferred from the stored master password, and the PIN timeout. Robolectric starts each test with
 * empty preferences, which the default-value assertions rely on.
 */
package com.getkeepsafe.applock.preferences

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.getkeepsafe.applock.views.LockType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockSettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun addAndRemoveReturnTheSetSize() {
        // Each call returns the set size afterwards: a duplicate add keeps 2, and removing an
        // unknown package keeps 1.
        assertEquals(1, AppLockSettings.addMonitoredPackage(context, "a"))
        assertEquals(2, AppLockSettings.addMonitoredPackage(context, "b"))
        assertEquals(2, AppLockSettings.addMonitoredPackage(context, "a"))
        assertEquals(1, AppLockSettings.removeMonitoredPackage(context, "a"))
        assertEquals(1, AppLockSettings.removeMonitoredPackage(context, "zzz"))
        assertEquals(setOf("b"), AppLockSettings.getPackageNames(context))
    }

    @Test
    fun lockTypeFollowsTheStoredPassword() {
        // No stored password means PIN; a letters-only password means PATTERN and a digits-only
        // one means PIN.
        assertEquals(LockType.PIN, AppLockSettings.getLockType(context))
        context.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, "abc").commit()
        assertEquals(LockType.PATTERN, AppLockSettings.getLockType(context))
        context.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, "1234").commit()
        assertEquals(LockType.PIN, AppLockSettings.getLockType(context))
    }

    @Test
    fun pinTimeoutIsReadAndDescribed() {
        // IMMEDIATE is the default when nothing is stored.
        assertEquals(AppLockSettings.PinTimeout.IMMEDIATE, AppLockSettings.getPinTimeout(context))
        // The timeout is stored as the enum constant's name.
        context.prefs().edit().putString(PreferenceKeys.PIN_TIMEOUT, "FIVE_MINUTES").commit()
        val timeout = AppLockSettings.getPinTimeout(context)
        // 300000 ms is 5 × 60 × 1000.
        assertEquals(300_000L, timeout.delayMillis)
        assertEquals("After 5 minutes", timeout.describe(context))
        assertEquals(-1000L, AppLockSettings.PinTimeout.SCREEN_OFF.delayMillis)
    }
}
