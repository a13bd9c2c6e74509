/*
 * Drives a PIN unlock screen that can also accept a fingerprint, as a small state machine of
 * LockScreen.State objects: fingerprint normal and error, PIN entry normal and error, and a timed
 * lockout. The failure count and lockout window are read from preferences in init and written back
 * after each attempt, so they persist when the view is created again. A correct PIN and a
 * fingerprint success both end in revealAt, which plays the mask animation and then submits the
 * entry. Fingerprint listening starts from the fingerprint state and is stopped when PIN entry,
 * lockout or exitState takes over.
 */
package com.getkeepsafe.applock.views.entry

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Point
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.getIntPref
import com.getkeepsafe.applock.preferences.getLongPref
import com.getkeepsafe.applock.preferences.getStringPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.util.displayMetrics
import com.getkeepsafe.applock.util.windowManager
import com.getkeepsafe.applock.util2.DashboardCards
import com.getkeepsafe.applock.util2.DeviceIdentity
import com.getkeepsafe.applock.util2.LaunchTimer
import com.getkeepsafe.applock.util2.dpToPx
import com.getkeepsafe.applock.util2.postDelayed
import com.getkeepsafe.applock.util2.postTo
import com.getkeepsafe.applock.views.CircleProgressBar
import com.getkeepsafe.applock.views.LockType
import com.github.ajalt.reprint.a.a_2
import com.github.ajalt.reprint.a.b_2
import com.github.ajalt.reprint.a.c_2
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import timber.log.Timber

/**
 * fingerprintAllowed gates startFingerprintListening; while it is false the fingerprint state can
 * still be shown, but listening waits until enableFingerprint is called.
 */
class PinUnlockView(context: Context,
                    inputType: LockType,
                    group: ViewGroup? = null,
                    private var fingerprintAllowed: Boolean = true)
    : LockScreen(false, context, inputType, group, true) {
    /**
     * Failures at or beyond this count send a wrong PIN to lockedState instead of entryErrorState;
     * a lockout does not reset failedAttempts, so each later wrong PIN locks again.
     */
    private val maxAttempts = 3
    private var failedAttempts: Int
    /**
     * Lockout bounds are epoch milliseconds from System.currentTimeMillis; an end time still in
     * the future at construction starts the view in lockedState.
     */
    private var lockoutEndTime: Long
    private var lockoutStartTime: Long
    private var progressBar: CircleProgressBar? = null

    /**
     * Must be non-null once a PIN is validated, since validateEntry dereferences it with !!.
     */
    private var savedPin: String?
    private var fingerprintSubscription: rx.Subscription? = null
    /**
     * Stops startFingerprintListening from registering twice; only stopFingerprintListening clears
     * it.
     */
    private var isListeningFingerprint = false
    /**
     * Set only in init when fingerprint unlock is enabled and usable; showMessage clears it, which
     * hides the button that switches back to fingerprint.
     */
    private var fingerprintActive = false
    /**
     * A one-shot instruction shown the next time entryNormalState is entered, then cleared.
     */
    private var pendingMessage: CharSequence? = null
    /**
     * Error text for fingerprintErrorState, set just before transitioning there.
     */
    private var fingerprintMessage: CharSequence? = null
    private val shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_shake)
    private var fingerprintOption: DashboardCards? = null

    private val fingerprintNormalState = object : LockScreen.State("FINGERPRINT_NORMAL_STATE") {
        override fun onEnter() {
            if (containerSwitcher.displayedChild != 0) {
                containerSwitcher.displayedChild = 0
            }

            // The error and locked states start the background transition, so it is reversed only
            // when the current state is neither of the two normal states.
            if (currentState != this && currentState != entryNormalState) {
                backgroundDrawable.reverseTransition(SHORT_DURATION)
            }

            // The password entry may still be an uninflated ViewStub, so it is inflated before the
            // switcher shows that index.
            with (inputEntrySwitcher.getChildAt(EntryView.PASSWORD_INDEX)) {
                if (this is ViewStub) {
                    inflate()
                }
            }

            inputEntrySwitcher.displayedChild = EntryView.PASSWORD_INDEX
            keyboardButton.visibility = View.VISIBLE
            keyboardButton.setImageResource(R.drawable.ic_keyboard_white_24dp)
            pinTextView.clearMessage()
            pinTextView.showInstructionRes(R.string.use_fingerprint_unlock)
            startFingerprintListening()
        }
    }

    private val entryNormalState: LockScreen.State = object : LockScreen.State("ENTRY_NORMAL_STATE") {
        override fun onEnter() {
            // Listening stops first so fingerprint callbacks cannot fire while the PIN pad is
            // showing.
            stopFingerprintListening()
            pinEntryView.resetView()
            if (containerSwitcher.displayedChild != 0) {
                containerSwitcher.displayedChild = 0
            }

            if (currentState != this && currentState != fingerprintNormalState) {
                backgroundDrawable.reverseTransition(SHORT_DURATION)
            }

            // The button offers a way back to fingerprint only while fingerprint is still active;
            // otherwise there is nothing to toggle to.
            if (fingerprintActive) {
                keyboardButton.setImageResource(R.drawable.ic_fingerprint_white_24dp)
                keyboardButton.visibility = View.VISIBLE
            } else {
                keyboardButton.visibility = View.GONE
            }

            inputEntrySwitcher.displayedChild = pinEntryView.viewIndex
            pinTextView.clearMessage()
            if (pendingMessage != null) {
                pinTextView.showInstructionText(pendingMessage!!)
                pendingMessage = null
            }
        }

        // Validation runs on every change as well as on submit, so a correct PIN unlocks without
        // pressing submit.
        override fun onEntryChanged(entireEntry: String) {
            validateEntry(entireEntry)
        }

        override fun onEntrySubmitted(entireEntry: String) {
            validateEntry(entireEntry)
        }

        private fun validateEntry(entry: String) {
            val result = pinEntryView.validate(savedPin!!, entry)
            when (result) {
                // We don't care about the intermediate states.
                EntryView.EntryResult.INCOMPLETE -> return

                EntryView.EntryResult.CORRECT -> {
                    // The count resets and the pad is disabled, so further keystrokes cannot
                    // revalidate while the reveal runs.
                    failedAttempts = 0
                    pinEntryView.enabled = false
                    val point = pinEntryView.getAnchorPoint()
                    revealAt(point.x, point.y, entry)
                }

                else -> {
                    // The fingerprint field is cleared before the error state, and the delayed
                    // validation is then kept in it.
                    failedAttempts++
                    cancelFingerprintSubscription()
                    chooseErrorState()
                    fingerprintSubscription = postDelayed(100L, TimeUnit.MILLISECONDS) {
                        validatePassword(entry)
                    }
                }
            }

            // The count is saved after every CORRECT or wrong result, so a lockout still applies
            // when the view is created again.
            context.prefs().edit().apply {
                putInt(PreferenceKeys.INCORRECT_PIN_ENTRY_COUNT, failedAttempts)
                if (AppLockSettings.shouldCommit()) commit() else apply()
            }
        }

        private fun chooseErrorState() {
            // Example: the second wrong PIN makes failedAttempts 2, which leads to
            // entryErrorState; the third makes it 3, which reaches maxAttempts and leads to
            // lockedState.
            val nextState = when {
                failedAttempts >= maxAttempts -> lockedState
                else -> entryErrorState
            }

            transitionTo(nextState)
        }
    }

    private val entryErrorState = ErrorEntryState("ENTRY_ERROR_STATE")

    private val lockedState = object : State("LOCKED_STATE") {
        private val animationListener = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) { }
            // When the progress animation ends, the lockout is over: the pad is re-enabled and PIN
            // entry resumes, while failedAttempts keeps its value.
            override fun onAnimationEnd(animation: Animation?) {
                pinEntryView.enabled = true
                transitionTo(entryNormalState)
            }
            override fun onAnimationRepeat(animation: Animation?) { }
        }

        override fun onEnter() {
            cancelFingerprintSubscription()

            // The lockout layout is inflated from its stub only on the first entry; a non-null
            // progressBar marks that this has happened.
            if (progressBar == null) {
                val viewStub = rootView.findViewById<ViewStub>(ResourceIds.ViewIds.locked_pin_pad_stub)
                viewStub.inflate()
                progressBar = rootView.findViewById(ResourceIds.ViewIds.locked_pin_pad_progress)
                rootView.findViewById<TextView>(ResourceIds.ViewIds.locked_pin_pad_message)
                        .text = getTemplateText(R.string.password_too_many_attempts)
            }

            containerSwitcher.displayedChild = 1
            backgroundDrawable.startTransition(SHORT_DURATION)

            pinEntryView.enabled = false
            pinEntryView.reset()
            val now = System.currentTimeMillis()
            // A new window is computed only if the stored one has already ended or spans more than
            // six minutes; otherwise the stored start and end are reused, so entering again during
            // a lockout resumes the same countdown.
            if (lockoutEndTime < now || lockoutEndTime - lockoutStartTime > TimeUnit.MINUTES.toMillis(6)) {
                lockoutStartTime = now

                // Example: failedAttempts 4 gives offset 2 and 40 s; with 8 or more the offset
                // caps at 5, giving 320 s.
                val offset = min(failedAttempts - maxAttempts + 1, 5)

                // When the user first starts locking, lockoutDuration is 2^1 * 10 seconds
                // Fail again, we get another doubling -- 2^2 * 10 seconds
                // Fail again, repeat for another 2^3 * 10 seconds
                val lockoutDuration = 2.0.pow(offset).toInt() * 10000L
                lockoutEndTime = lockoutStartTime + lockoutDuration

                context.prefs().edit().apply {
                    putLong(PreferenceKeys.LOCKOUT_START, lockoutStartTime)
                    putLong(PreferenceKeys.LOCKOUT_END, lockoutEndTime)
                    if (AppLockSettings.shouldCommit()) commit() else apply()
                }
            }

            // progressBar is non-null here because the block above inflates it on the first entry.
            progressBar!!.animateProgress(lockoutStartTime, lockoutEndTime, animationListener)
            pinTextView.showError("") // Clear the PIN hint view
        }
    }

    private val fingerprintErrorState = object : State("FINGERPRINT_ERROR_STATE") {
        private var timeoutSubscription: rx.Subscription? = null

        override fun onEnter() {
            if (containerSwitcher.displayedChild != 0) {
                containerSwitcher.displayedChild = 0
            }

            // Returns to fingerprintNormalState after HINT_SHORT_DELAY; onExit cancels this timer
            // if the state is left sooner.
            timeoutSubscription = postDelayed(HINT_SHORT_DELAY, TimeUnit.MILLISECONDS) {
                transitionTo(fingerprintNormalState)
            }
            backgroundDrawable.startTransition(SHORT_DURATION)
            fingerprintMessage?.let {
                pinTextView.showError(it)
            }
            inputEntrySwitcher.startAnimation(shakeAnimation)
        }

        override fun onExit() {
            timeoutSubscription?.unsubscribe()
        }
    }

    init {
        // These loads must come before the onEnter call below, which reads the lockout times and
        // failedAttempts.
        lockoutEndTime = context.prefs().getLongPref(PreferenceKeys.LOCKOUT_END)
        lockoutStartTime = context.prefs().getLongPref(PreferenceKeys.LOCKOUT_START)
        failedAttempts = context.prefs().getIntPref(PreferenceKeys.INCORRECT_PIN_ENTRY_COUNT)
        savedPin = context.prefs().getStringPref(PreferenceKeys.MASTER_PASSWORD)

        LaunchTimer.markEntryInitEnd()
        // Toggles between fingerprint and PIN entry; from any other state, including lockout, the
        // button goes to fingerprint.
        keyboardButton.setOnClickListener {
            when (currentState) {
                fingerprintNormalState, fingerprintErrorState -> transitionTo(entryNormalState)
                else -> transitionTo(fingerprintNormalState)
            }
        }

        when {
            // An active lockout takes priority. Fingerprint needs the preference to be set and
            // both c_2 checks to return true; in every other case PIN entry is used.
            lockoutEndTime > System.currentTimeMillis() -> currentState = lockedState
            context.prefs().getBooleanPref(PreferenceKeys.FINGERPRINT_UNLOCK_ENABLED) && c_2.a() && c_2.b() -> {
                fingerprintActive = true
                currentState = fingerprintNormalState
            }

            else -> currentState = entryNormalState
        }

        // Entered directly, not through transitionTo, and only after the state objects above
        // exist; Kotlin runs initializers in textual order, so moving this init above them would
        // leave them null.
        currentState!!.onEnter()
    }

    override fun shouldAdjustLayout(root: ViewGroup): Boolean {
        // A screen too short gets no card; otherwise the first card in enum order whose
        // isAvailable is true is attached and true is returned.
        if (root.context.displayMetrics.heightPixels < root.context.dpToPx(DashboardCards.MIN_HEIGHT_DP)) {
            return false
        }

        for (card in DashboardCards.values()) {
            if (card.isAvailable(root.context)) {
                this.fingerprintOption = card
                card.attach(root.context, root, { hideHintContainer() })
                return true
            }
        }

        return false
    }

    override fun exitState() {
        super.exitState()
        // Leaving the screen also ends fingerprint listening and any delayed validation.
        stopFingerprintListening()
    }

    override fun onIntroFinished() {
        fingerprintOption?.show(context)
    }

    fun enableFingerprint() {
        if (!fingerprintAllowed) {
            // Start listening right away if a fingerprint state is already showing.
            if (currentState == fingerprintNormalState || currentState == fingerprintErrorState) {
                fingerprintAllowed = true
                startFingerprintListening()
            }
        }

        fingerprintAllowed = true
    }

    private fun startFingerprintListening() {
        if (fingerprintAllowed && !isListeningFingerprint) {
            isListeningFingerprint = true
            c_2.a(object : b_2() {
                override fun a(step: Int) {
                    // Callbacks are posted to the main thread before they touch views or states; a
                    // success reveals from a point derived from the display rotation, with an
                    // empty entry.
                    postTo(AndroidSchedulers.mainThread()) {
                        revealFromDisplay()
                    }
                }

                override fun a(failureReason: a_2, lockedOut: Boolean, message: CharSequence?,
                               errorCode: Int, vendorCode: Int) {
                    postTo(AndroidSchedulers.mainThread()) {
                        // A lockout report drops straight to PIN entry with the locked-out text;
                        // other failures are wrapped as a Throwable and sorted by
                        // showFingerprintError.
                        if (lockedOut) {
                            showMessage(getTemplateText(R.string.fingerprint_locked_out))
                        } else {
                            showFingerprintError(
                                    com.github.ajalt.reprint.b.a_2(failureReason, lockedOut, message, errorCode, vendorCode)
                            )
                        }
                    }
                }
            }, 10)
        }
    }

    private fun stopFingerprintListening() {
        // Also cancels any pending delayed validation held in fingerprintSubscription.
        c_2.c()
        isListeningFingerprint = false
        cancelFingerprintSubscription()
    }

    private fun cancelFingerprintSubscription() {
        fingerprintSubscription?.unsubscribe()
        fingerprintSubscription = null
    }

    private fun showFingerprintError(e: Throwable) {
        // Any other Throwable is logged and treated like a lockout message.
        if (e !is com.github.ajalt.reprint.b.a_2) {
            Timber.e(e, "showFingerprintMessage")
            showMessage(getTemplateText(R.string.fingerprint_locked_out))
        } else {
            Timber.d("%s", e.a)
            // SENSOR_FAILED prefers e.b and falls back to a generic string; reasons not listed use
            // e.b as it is, which may be null.
            val message = when (e.a) {
                a_2.NO_FINGERPRINTS_REGISTERED -> {
                    getTemplateText(R.string.fingerprint_nothing_registered)
                }

                a_2.SENSOR_FAILED -> {
                    e.b ?: context.getString(R.string.fingerprint_sensor_failed)
                }

                a_2.LOCKED_OUT, a_2.TIMEOUT -> {
                    getTemplateText(R.string.fingerprint_locked_out)
                }

                a_2.AUTHENTICATION_FAILED -> {
                    context.getString(R.string.fingerprint_authentication_failed)
                }

                else -> {
                    e.b
                }
            }

            // When e.c is true, fingerprint is abandoned for PIN entry; otherwise the message is
            // shown in fingerprintErrorState, whose timer returns to fingerprintNormalState.
            if (e.c) {
                showMessage(message)
            } else {
                fingerprintMessage = message
                transitionTo(fingerprintErrorState)
            }
        }
    }

    private fun showMessage(message: CharSequence?) {
        stopFingerprintListening()
        // Clearing fingerprintActive hides the fingerprint toggle in entryNormalState; a null
        // message leaves any earlier pendingMessage in place.
        fingerprintActive = false

        if (message != null) {
            pendingMessage = message
        }

        transitionTo(entryNormalState)
    }

    /**
     * Displays the mask reveal animation.
     */
    private fun revealAt(x: Int, y: Int, entry: String) {
        // The stored failure count is cleared before the animation, for both PIN and fingerprint
        // unlocks.
        context.prefs().edit().apply {
            putInt(PreferenceKeys.INCORRECT_PIN_ENTRY_COUNT, 0)
            if (AppLockSettings.shouldCommit()) commit() else apply()
        }

        maskContainer.createHideAnimator(x, y).apply {
            duration = 200L
            interpolator = DecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    // submitPassword runs on the main thread only after the 200 ms hide animation
                    // ends; fingerprint unlocks pass an empty entry.
                    postTo(AndroidSchedulers.mainThread()) {
                        submitPassword(entry)
                    }
                }
            })
        }.start()
    }

    private fun revealFromDisplay() {
        val display = context.windowManager.defaultDisplay
        val point = Point()
        display.getSize(point)

        val isPixelDevice = DeviceIdentity.isPixelDevice()
        // Example: ROTATION_90 with a point of 1920x1080 gives (480, 540) when isPixelDevice is
        // true, and (1920, 540) otherwise.
        when (display.rotation) {
            Surface.ROTATION_90  -> {
                val centerX = if (isPixelDevice) { (point.x / 4) } else { point.x }
                revealAt(centerX, point.y / 2, "")
            }

            Surface.ROTATION_180 -> {
                val centerY = if (isPixelDevice) { point.y * 3 / 4 } else { 0 }
                revealAt(point.x / 2, centerY, "")
            }

            Surface.ROTATION_270 -> {
                val centerX = if (isPixelDevice) { point.x * 3 / 4 } else { 0 }
                revealAt(centerX, point.y / 2, "")
            }

            else                 -> {
                val centerY = if (isPixelDevice) { (point.y / 4) } else { point.y }
                revealAt(point.x / 2, centerY, "")
            }
        }
    }

    private inner class ErrorEntryState(name: String) : LockScreen.State(name) {
        private var timeoutSubscription: rx.Subscription? = null

        override fun onEnter() {
            if (containerSwitcher.displayedChild != 0) {
                containerSwitcher.displayedChild = 0
            }

            pinEntryView.resetView()
            cancelFingerprintSubscription()
            timeoutSubscription = postDelayed(LockScreen.HINT_SHORT_DELAY, TimeUnit.MILLISECONDS) {
                // The state check matters because this class has no onExit to cancel the timer
                // when the state is left by another path.
                if (currentState == this@ErrorEntryState) {
                    transitionTo(entryNormalState)
                }
            }
            backgroundDrawable.startTransition(SHORT_DURATION)
            pinTextView.showError(getTemplateText(R.string.wrong_password))
        }

        override fun onEntryStarted() {
            // Typing again cancels the timer and leaves the error state at once.
            timeoutSubscription?.unsubscribe()
            transitionTo(entryNormalState)
        }
    }
}
