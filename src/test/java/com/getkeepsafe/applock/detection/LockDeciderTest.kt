/*
 * Tests LockDecider against a ForegroundDetector whose answers come from two mutable fields;
 * decide sets the foreground package and runs one evaluation. The traces cover locking once on
 * entry, unlocking on leaving, and reset. They also cover how the app's own package and System UI
 * count, and, with the real overlay service, not locking another app while a lock is up.
 */
package com.getkeepsafe.applock.detection

import com.getkeepsafe.applock.detection.LockDecider.LockAction.LOCK
import com.getkeepsafe.applock.detection.LockDecider.LockAction.NO_CHANGE
import com.getkeepsafe.applock.detection.LockDecider.LockAction.UNLOCK
import com.getkeepsafe.applock.services.AppLockOverlayService
import com.getkeepsafe.applock.services.LOCKED
import com.getkeepsafe.applock.services.runOverlay
import com.getkeepsafe.applock.services.setUpDevice
import com.getkeepsafe.applock.util2.AppPackages
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockDeciderTest {
    private var foreground: String? = null
    private var reliable = true
    private val decider = LockDecider(object : ForegroundDetector {
        override val available get() = reliable
        override fun getForegroundPackage() = foreground
    }).apply { lockedPackages = mutableSetOf(LOCKED, "com.example.b") }

    private fun decide(pkg: String?): LockDecider.Result {
        foreground = pkg
        return decider.evaluateForeground()
    }

    @Test
    fun locksOnEnteringALockedAppOnceAndUnlocksOnLeavingIt() {
        // Trace: an unlocked app changes nothing, and entering LOCKED locks it once. Staying, or a
        // null foreground, changes nothing. Moving to the other locked app locks it. Leaving to an
        // unlocked app unlocks once, and a further unlocked app changes nothing.
        assertEquals(NO_CHANGE, decide("com.example.other").action)
        assertEquals(LockDecider.Result(LOCK, LOCKED), decide(LOCKED))
        assertEquals(NO_CHANGE, decide(LOCKED).action)
        assertEquals(NO_CHANGE, decide(null).action)
        assertEquals(LockDecider.Result(LOCK, "com.example.b"), decide("com.example.b"))
        assertEquals(UNLOCK, decide("com.example.other").action)
        assertEquals(NO_CHANGE, decide("com.example.other2").action)

        decide(LOCKED)
        // reset forgets the current lock, so LOCKED in front locks again.
        decider.reset()
        assertEquals(LOCK, decide(LOCKED).action)
    }

    @Test
    fun ownPackageIsOwnScreenOnlyForAReliableDetector() {
        decide(LOCKED)
        // With a reliable detector, the app's own package does not unlock, and returning to LOCKED
        // does not lock again.
        assertEquals(NO_CHANGE, decide(AppPackages.getSelfPackage()).action)
        assertEquals(NO_CHANGE, decide(LOCKED).action)

        reliable = false
        // Once the detector is unreliable, the app's own package counts as leaving and unlocks.
        assertEquals(UNLOCK, decide(AppPackages.getSelfPackage()).action)
    }

    @Test
    fun systemUiCountsAsOwnScreenOnlyWithScreenOn() {
        decide(LOCKED)
        decider.screenOn = true
        // System UI counts as the app's own screen only while screenOn is true.
        assertEquals(NO_CHANGE, decide(AppPackages.systemUiPackage).action)
        decider.screenOn = false
        assertEquals(UNLOCK, decide(AppPackages.systemUiPackage).action)
    }

    @Test
    fun lockedAppReachingTheFrontWhileALockIsUpIsNotLockedAgain() {
        // Installs LOCKED, stores a PIN and allows overlay drawing, so showLock really starts the
        // overlay service.
        setUpDevice()
        assertEquals(LOCK, decide(LOCKED).action)
        AppLockOverlayService.showLock(RuntimeEnvironment.getApplication(), LOCKED)
        val overlay = runOverlay(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        decider.screenOn = true

        assertEquals(NO_CHANGE, decide("com.example.b").action)
        overlay.destroy()
        // Asked again with the same package after the overlay is destroyed, the decider still
        // returns NO_CHANGE.
        assertEquals(NO_CHANGE, decide("com.example.b").action)
    }
}
