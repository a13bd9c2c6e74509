/*
 * Turns each foreground-package sample into a LOCK, UNLOCK or NO_CHANGE result. It tracks the last
 * package seen and a package the lock overlay is pending for. Callers set lockedPackages and
 * screenOn, then call evaluateForeground each time they sample; reset clears the tracking. Every
 * method and setter that changes state is synchronized on the instance, so setting and evaluating
 * can happen on different threads.
 */
package com.getkeepsafe.applock.detection

import com.getkeepsafe.applock.services.AppLockOverlayService
import com.getkeepsafe.applock.util2.AppPackages

// contains logic for determining whether the lockscreen should be shown or dismissed based on the foreground package
class LockDecider(private val detector: ForegroundDetector) {
    var lockedPackages: MutableSet<String> = HashSet()
        @Synchronized set(value) {
            // Copies the incoming set, so later changes to the caller's set do not change locking.
            field = value.toHashSet()
        }

    var screenOn: Boolean = false
        @Synchronized set(value) {
            field = value
        }

    private var previousPackage: String? = null
    private var pendingPackage: String? = null

    @Synchronized
    fun addLockedPackage(packageName: String) {
        lockedPackages.add(packageName)
    }

    @Synchronized
    fun removeLockedPackage(packageName: String) {
        lockedPackages.remove(packageName)
    }

    @Synchronized
    fun reset() {
        this.previousPackage = null
        this.pendingPackage = null
        this.screenOn = false
    }

    @Synchronized
    fun evaluateForeground() : Result {
        val foregroundPackage = detector.getForegroundPackage()
        // No lock decision is made when the detector is available and reports this app. The same
        // holds when screenOn is set and the top is system UI, the overlay service is running, or
        // the top equals pendingPackage.
        val isSelfPackageOnTop = (detector.available && foregroundPackage == AppPackages.getSelfPackage())
                || (screenOn && foregroundPackage == AppPackages.systemUiPackage)
                || (screenOn && AppLockOverlayService.isServiceRunning)
                || (screenOn && foregroundPackage != null && foregroundPackage == pendingPackage)

        if (isSelfPackageOnTop) {
            // While the overlay runs, another package that is not system UI, this app or
            // previousPackage is remembered as pending. A later sample of it then counts as self
            // on top and is not locked again.
            if (screenOn
                    && AppLockOverlayService.isServiceRunning
                    && foregroundPackage != AppPackages.systemUiPackage
                    && foregroundPackage != AppPackages.getSelfPackage()
                    && foregroundPackage != previousPackage
                    && foregroundPackage != null) {
                pendingPackage = foregroundPackage
            }
        }

        if (!foregroundPackage.isNullOrEmpty() && !isSelfPackageOnTop) {
            val pp = previousPackage

            if (lockedPackages.contains(foregroundPackage)) {
                // Locks only on a change. Example: previous is 'a' and locked 'b' arrives, not
                // pending, which gives LOCK b; the next sample of 'b' gives NO_CHANGE.
                if (foregroundPackage != pp && foregroundPackage != pendingPackage) {
                    // Lock it, but still keep track of the foreground package
                    previousPackage = foregroundPackage
                    screenOn = false
                    pendingPackage = null

                    return Result(LockAction.LOCK, foregroundPackage)
                }
                // Do nothing
            } else {
                // Moving from a locked package to an unlocked one unlocks once and clears all
                // tracking.
                if (pp != null && lockedPackages.contains(pp)) {
                    // The app has moved out of a locked package into some other app
                    previousPackage = null
                    screenOn = false
                    pendingPackage = null

                    // Unlock the lockscreen
                    return Result(LockAction.UNLOCK, null)
                } else {
                    // Just another unlocked package
                    previousPackage = foregroundPackage
                }
            }
        }

        // Also reached for a null or empty foreground package and whenever self is on top.
        return Result(LockAction.NO_CHANGE, null)
    }

    enum class LockAction {
        LOCK, UNLOCK, NO_CHANGE
    }

    data class Result(val action: LockAction, val packageName: String?)
}
