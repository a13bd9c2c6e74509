/*
 * Measures one run of named stages as System.nanoTime checkpoints relative to a start stamp. reset
 * opens a measurement only when none is running, each mark method then records its checkpoint
 * once, and getTimings closes the measurement and reports every checkpoint in milliseconds since
 * reset. The started flag ties these together: it blocks a second reset until getTimings, or in
 * some cases setEnabled(false), clears it. Checkpoints live in atomics, so when several threads
 * mark the same one, only the first stores its time.
 */
package com.getkeepsafe.applock.util2

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object LaunchTimer {
    /**
     * Only setEnabled reads this flag; reset clears it and setEnabled(true) sets it.
     */
    private var enabled = true
    /**
     * While true, reset does nothing, so the checkpoints of a running measurement are kept.
     */
    private var started = false

    private val usageEventsCount = AtomicInteger(0)
    /**
     * Base of every elapsed value; only reset writes it.
     */
    private val startNanos = AtomicLong(0)
    private val totalStartTime = AtomicLong(0)

    /**
     * Each checkpoint holds a nanoTime reading, with 0 meaning not yet marked; reset zeroes them
     * all.
     */
    private val eventsRequestEndTime = AtomicLong(0)
    private val detectionEndTime = AtomicLong(0)
    private val overlayServiceStartTime = AtomicLong(0)
    private val showScreenStartTime = AtomicLong(0)
    private val permissionGrantedStartTime = AtomicLong(0)
    private val appInfoStartTime = AtomicLong(0)
    private val foregroundStartTime = AtomicLong(0)
    private val invisibleActivityStartTime = AtomicLong(0)
    private val passwordTypeStartTime = AtomicLong(0)
    private val lockScreenContainerTime = AtomicLong(0)
    private val inflateLayoutEndTime = AtomicLong(0)
    private val baseInitEndTime = AtomicLong(0)
    private val entryInitEndTime = AtomicLong(0)
    private val fingerprintAvailableStartTime = AtomicLong(0)
    private val fingerprintB1EndTime = AtomicLong(0)
    private val fingerprintB2EndTime = AtomicLong(0)
    private val fingerprintB3EndTime = AtomicLong(0)
    private val addViewStartTime = AtomicLong(0)
    private val addViewEndTime = AtomicLong(0)
    private val hintsLoadStartTime = AtomicLong(0)
    private val animationStartTime = AtomicLong(0)

    /**
     * Stamps startNanos and zeroes the count and every checkpoint, but only when no measurement is
     * running; a second call before started is cleared changes nothing.
     */
    fun reset() {
        if (!started) {
            enabled = false
            started = true
            usageEventsCount.set(0)
            startNanos.set(System.nanoTime())
            totalStartTime.set(0)

            eventsRequestEndTime.set(0)
            detectionEndTime.set(0)
            overlayServiceStartTime.set(0)
            showScreenStartTime.set(0)
            permissionGrantedStartTime.set(0)
            appInfoStartTime.set(0)
            foregroundStartTime.set(0)
            invisibleActivityStartTime.set(0)
            passwordTypeStartTime.set(0)
            lockScreenContainerTime.set(0)
            inflateLayoutEndTime.set(0)
            baseInitEndTime.set(0)
            entryInitEndTime.set(0)
            fingerprintAvailableStartTime.set(0)
            fingerprintB1EndTime.set(0)
            fingerprintB2EndTime.set(0)
            fingerprintB3EndTime.set(0)
            addViewStartTime.set(0)
            addViewEndTime.set(0)
            hintsLoadStartTime.set(0)
            animationStartTime.set(0)
        }
    }

    /**
     * A true argument only sets enabled. A false one clears both flags only if enabled is already
     * false or no measurement is running; e.g. reset() then setEnabled(true) then
     * setEnabled(false) leaves started true.
     */
    fun setEnabled(enabled: Boolean) {
        if (enabled) {
            this.enabled = true
        } else if (!this.enabled || !started) {
            this.enabled = false
            started = false
        }
    }

    /**
     * Stores the count only while the slot still holds 0 and reports whether it did, so passing 0
     * leaves the slot open for a later call.
     */
    fun setUsageEventsCount(eventsCount: Int): Boolean {
        return usageEventsCount.compareAndSet(0, eventsCount)
    }

    /**
     * Like every mark method, keeps only the first reading after reset: compareAndSet succeeds
     * only while the field is 0, and the result tells the caller whether this call was the one
     * recorded.
     */
    fun markEventsRequestEnd(): Boolean {
        return eventsRequestEndTime.compareAndSet(0, System.nanoTime())
    }

    fun markDetectionEnd(): Boolean {
        return detectionEndTime.compareAndSet(0, System.nanoTime())
    }

    fun markHintsLoadStart(): Boolean {
        return hintsLoadStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markOverlayServiceStart(): Boolean {
        return overlayServiceStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markShowScreenStart(): Boolean {
        return showScreenStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markPermissionGrantedStart(): Boolean {
        return permissionGrantedStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markAppInfoStart(): Boolean {
        return appInfoStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markForegroundStart(): Boolean {
        return foregroundStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markInvisibleActivityStart(): Boolean {
        return invisibleActivityStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markPasswordTypeStart(): Boolean {
        return passwordTypeStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markLockScreenContainerStart(): Boolean {
        return lockScreenContainerTime.compareAndSet(0, System.nanoTime())
    }

    fun markInflateLayoutEnd(): Boolean {
        return inflateLayoutEndTime.compareAndSet(0, System.nanoTime())
    }

    fun markBaseInitEnd(): Boolean {
        return baseInitEndTime.compareAndSet(0, System.nanoTime())
    }

    fun markEntryInitEnd(): Boolean {
        return entryInitEndTime.compareAndSet(0, System.nanoTime())
    }

    fun markFingerprintAvailableStart(): Boolean {
        return fingerprintAvailableStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markFingerprintB1End(): Boolean {
        return fingerprintB1EndTime.compareAndSet(0, System.nanoTime())
    }

    fun markFingerprintB2End(): Boolean {
        return fingerprintB2EndTime.compareAndSet(0, System.nanoTime())
    }

    fun markFingerprintB3End(): Boolean {
        return fingerprintB3EndTime.compareAndSet(0, System.nanoTime())
    }

    fun markAddViewStart(): Boolean {
        return addViewStartTime.compareAndSet(0, System.nanoTime())
    }

    fun markAddViewEnd(): Boolean {
        return addViewEndTime.compareAndSet(0, System.nanoTime())
    }

    fun markAnimationStart(): Boolean {
        return animationStartTime.compareAndSet(0, System.nanoTime())
    }

    /**
     * getTimings calls this, so the total runs from reset to whichever comes first, a direct call
     * here or getTimings.
     */
    fun markTotalStart(): Boolean {
        return totalStartTime.compareAndSet(0, System.nanoTime())
    }

    /**
     * Truncates to whole millis: startNanos 1,000,000,000 and a mark at 1,250,400,000 give 250. An
     * unmarked checkpoint (0) yields minus startNanos in millis, a negative value.
     */
    private fun elapsedMillis(timestampNanos: Long): Long {
        return TimeUnit.NANOSECONDS.toMillis(timestampNanos - startNanos.get())
    }

    // Records the total time and returns every checkpoint in millis since reset()
    fun getTimings(): Array<Pair<String, Any>> {
        // Clearing started lets the next reset open a new measurement; the values returned still
        // belong to this one.
        started = false
        // Sets the total only if not already set, so repeated calls without a reset report the
        // same total.
        markTotalStart()
        return arrayOf(
                "usage events count" to usageEventsCount.get(),
                "01: events request end time" to elapsedMillis(eventsRequestEndTime.get()),
                "02: detection end time" to elapsedMillis(detectionEndTime.get()),
                "03: overlay service start time" to elapsedMillis(overlayServiceStartTime.get()),
                "04: showScreen fun start time" to elapsedMillis(showScreenStartTime.get()),
                "05: permissionGrantedStart" to elapsedMillis(permissionGrantedStartTime.get()),
                "06: getAppInfoStart" to elapsedMillis(appInfoStartTime.get()),
                "07: makeForegroundStart" to elapsedMillis(foregroundStartTime.get()),
                "08: invisibleActivityStart" to elapsedMillis(invisibleActivityStartTime.get()),
                "09: getPasswordTypeStart" to elapsedMillis(passwordTypeStartTime.get()),
                "10: createLockScreenContainer" to elapsedMillis(lockScreenContainerTime.get()),
                "11: inflate layout end" to elapsedMillis(inflateLayoutEndTime.get()),
                "12: baseInitEndTime" to elapsedMillis(baseInitEndTime.get()),
                "13: entryInitEndTime" to elapsedMillis(entryInitEndTime.get()),
                "14: fingerprintAvailable fun start time" to elapsedMillis(fingerprintAvailableStartTime.get()),
                "15: fingerprintAvailable b1 end time" to elapsedMillis(fingerprintB1EndTime.get()),
                "17: fingerprintAvailable b2 end time" to elapsedMillis(fingerprintB2EndTime.get()),
                "18: fingerprintAvailable b3 end time" to elapsedMillis(fingerprintB3EndTime.get()),
                "19: add view to window start" to elapsedMillis(addViewStartTime.get()),
                "20: add view to window end" to elapsedMillis(addViewEndTime.get()),
                "21: hints load start time" to elapsedMillis(hintsLoadStartTime.get()),
                "22: animation start time" to elapsedMillis(animationStartTime.get()),
                "total time" to elapsedMillis(totalStartTime.get())
        )
    }
}
