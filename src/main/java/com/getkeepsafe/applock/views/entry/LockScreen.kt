/*
 * Builds the shared lock-screen view from one inflated layout and feeds key, menu and entry events
 * into a small state machine that subclasses drive. The constructor inflates the root view, puts a
 * PIN or pattern entry view into inputEntrySwitcher and registers itself as that view's listener.
 * Each entry event first updates pinTextView and is then passed to currentState. Subclasses switch
 * states through transitionTo, which tells stateChangeListener, exits the old state and enters the
 * new one, in that order. Results leave through entryCallbacks and stateChangeListener, which do
 * nothing until a caller replaces them.
 */
package com.getkeepsafe.applock.views.entry

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.CardView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Space
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ads.AdsConfig
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.util.getColor
import com.getkeepsafe.applock.util.setBackgroundCompat
import com.getkeepsafe.applock.util2.LaunchTimer
import com.getkeepsafe.applock.util2.dpToPx
import com.getkeepsafe.applock.views.CircleRevealFrameLayout
import com.getkeepsafe.applock.views.LockType
import com.getkeepsafe.applock.views.MaxSizeFrameLayout
import com.getkeepsafe.applock.views.PinTextView

/**
 * hintEnabled is handed to the entry view, group only supplies layout parameters for inflation
 * (the view is not attached to it), and animateEntry decides on attach whether the intro animation
 * runs.
 */
abstract class LockScreen(private val hintEnabled: Boolean,
                          protected val context: Context,
                          inputType: LockType,
                          group: ViewGroup?,
                          protected val animateEntry: Boolean = false)
    : View.OnKeyListener, EntryView.EntryListener {
    protected companion object {
        /**
         * ANIMATION_DURATION is in milliseconds and times every intro and hint animation in this
         * class.
         */
        const val SHORT_DURATION = 250
        const val HINT_SHORT_DELAY = 3000L
        const val HINT_LONG_DELAY = 5000L
        const val ANIMATION_DURATION = 200L
    }

    /**
     * Receives the id of the state being entered, before the outgoing state's onExit runs.
     */
    interface StateChangeListener {
        fun onStateChanged(stateId: String)
    }

    class NoOpStateChangeListener : StateChangeListener {
        override fun onStateChanged(stateId: String) {
            // no-op
        }
    }

    /**
     * Stays false until the first layout pass has set the PIN field's top padding.
     */
    private var layoutApplied: Boolean = false
    /**
     * Stays null until the first transitionTo, and the entry callbacks below skip it while it is
     * null.
     */
    protected var currentState: State? = null
    /**
     * Holds the target of a transition, and currentState is taken from it only after onEnter
     * returns.
     */
    private var nextState: State? = null

    var menuItemClickListener: PopupMenu.OnMenuItemClickListener? = null
    var entryCallbacks: EntryCallbacks = NoOpEntryCallbacks()
    var stateChangeListener: StateChangeListener = NoOpStateChangeListener()

    protected val pinEntryView: EntryView<*>
    /**
     * Sets the smallest value the half-gap used for the PIN field's top padding is computed from.
     */
    private val iconPadding: Int = context.dpToPx(16)

    /**
     * Inflated eagerly. Each lazy view below runs findViewById once, on first access;
     * LazyThreadSafetyMode.NONE means there is no locking, so these views must only be touched
     * from one thread.
     */
    val rootView: View = LayoutInflater.from(context).inflate(R.layout.activity_pin_entry, group, false)
    val statusBarSpace: View by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<Space>(R.id.status_bar_space) }
    val maskContainer: CircleRevealFrameLayout by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<CircleRevealFrameLayout>(R.id.activity_password_mask_container) }
    val containerSwitcher: ViewSwitcher by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<ViewSwitcher>(R.id.activity_password_pin_pad_switcher) }
    val container: View by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<FrameLayout>(R.id.activity_password_container) }
    val hintCard: ViewGroup by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<CardView>(R.id.hint_card) }
    val hintContainer: ViewGroup by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<MaxSizeFrameLayout>(R.id.hint_container) }
    val maxSizeFrameLayout: MaxSizeFrameLayout by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<MaxSizeFrameLayout>(R.id.max_size_frame_layout) }
    val inputEntrySwitcher: ViewFlipper by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<ViewFlipper>(R.id.pin_entry_container) }
    val pinTextView: PinTextView by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<com.getkeepsafe.applock.views.PinTextView>(R.id.pin_entry_pin_field) }
    val icon: ImageView by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<android.widget.ImageView>(R.id.icon) }
    val iconBackground: ImageView by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<android.widget.ImageView>(R.id.icon_background) }
    val keyboardButton: ImageButton by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<android.widget.ImageButton>(R.id.keyboard_button) }
    val menuButton: ImageButton by lazy(LazyThreadSafetyMode.NONE) { rootView.findViewById<ImageButton>(R.id.menu_button) }
    /**
     * Starts empty and is replaced on each transitionToBackground call.
     */
    protected var backgroundDrawable: TransitionDrawable = TransitionDrawable(arrayOf())

    init {
        // The root has to be focusable and focused, or it would not receive the back key in onKey.
        rootView.isFocusableInTouchMode = true
        rootView.requestFocus()
        rootView.setOnKeyListener(this)
        LaunchTimer.markInflateLayoutEnd()
        // This works here because property initializers run before init, so rootView already
        // exists when container is looked up lazily.
        transitionToBackground(ColorDrawable(ContextCompat.getColor(context, R.color.color_primary)))

        // The when covers both LockType values, so pinEntryView is always assigned.
        pinEntryView = when (inputType) {
            LockType.PIN -> PinEntryView(context, hintEnabled, inputEntrySwitcher)
            LockType.PATTERN -> PatternEntryView(context, hintEnabled, inputEntrySwitcher)
        }

        pinEntryView.setEntryListener(this)

        menuButton.setOnClickListener {
            // A new menu is built on every click. The reset item's title is formatted from the
            // stored lock type in AppLockSettings, not from the inputType of this screen.
            val menu = PopupMenu(context, menuButton)
            menu.menuInflater.inflate(R.menu.menu_lock_screen, menu.getMenu())
            menu.menu.findItem(R.id.menu_reset_password)?.let {
                it.title = AppLockSettings.getLockType(context).formatLabel(context, R.string.menu_reset_password_title_template)
            }

            // The remove-ads item is only made visible when AdsConfig allows ads; otherwise it
            // keeps whatever visibility the menu resource gives it.
            if (AdsConfig.canSeeAds(context)) {
                menu.menu.findItem(R.id.menu_remove_ads)?.let {
                    it.setVisible(true)
                }
            }

            // The listener is read at click time, so setting menuItemClickListener after
            // construction still takes effect.
            menu.setOnMenuItemClickListener(menuItemClickListener)
            menu.show()
        }

        rootView.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(p0: View?) {
            }

            override fun onViewAttachedToWindow(p0: View?) {
                LaunchTimer.markHintsLoadStart()
                // The base shouldAdjustLayout returns false, so the hint card stays GONE unless a
                // subclass overrides it. Without animation, onIntroFinished runs at once, but only
                // when the hint is visible; with animation, animateIntro calls it after the hint
                // fades in.
                hintCard.visibility = if (shouldAdjustLayout(hintContainer)) View.VISIBLE else View.GONE

                if (animateEntry) animateIntro()
                else if (hintCard.visibility == View.VISIBLE) onIntroFinished()
            }
        })

        container.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val top = Math.max(maxSizeFrameLayout.height - inputEntrySwitcher.height, iconPadding) / 2
            if (top < 0) return@addOnLayoutChangeListener
            // Padding is set on the first layout, and after that only when the bounds swap axes.
            // For example, at origin 0, a container going from right 1080, bottom 1920 to right
            // 1920, bottom 1080 matches.
            if ((bottom == oldRight && right == oldBottom) || !layoutApplied) {
                layoutApplied = true
                pinTextView.setTopPadding(top)
            }
        }

        LaunchTimer.markBaseInitEnd()
    }

    /**
     * Fills a string template with the label of the input type this screen actually uses.
     */
    protected fun getTemplateText(id: Int): String
            = pinEntryView.getInputType().formatLabel(context, id)

    fun setInstructions(instructions: String) {
        pinTextView.showInstructionText(instructions)
    }

    fun setPinLength(pinLength: Int) {
        pinTextView.showInstructionRes(pinLength)
    }

    /**
     * Subclasses report an entry through this, and it reaches the caller as onEntryAdded.
     */
    protected fun submitPassword(password: String) {
        entryCallbacks.onEntryAdded(password)
    }

    /**
     * Forwards to the caller as onEntryRemoved.
     */
    protected fun validatePassword(password: String) {
        entryCallbacks.onEntryRemoved(password)
    }

    fun transitionToBackground(drawable: Drawable) {
        // The layer order is the given drawable, then the alert color. Running the
        // TransitionDrawable forward fades to the alert color, and reversing it fades back. Each
        // call replaces the previous drawable, along with any transition it had running.
        val layers = arrayOf(drawable, ColorDrawable(context.getColor(R.color.alert)))
        backgroundDrawable = TransitionDrawable(layers)
        container.setBackgroundCompat(backgroundDrawable)
    }

    fun setStatusBarVisible(vis: Boolean) {
        statusBarSpace.visibility = if (vis) View.VISIBLE else View.GONE
    }

    /**
     * Returns an empty string while no state has been entered.
     */
    fun getCurrentStateId(): String = currentState?.id ?: ""

    /**
     * Runs the current state's onExit but keeps it as currentState.
     */
    open fun exitState() {
        currentState?.onExit()
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        var handled = false
        // Only a back-key release that was not canceled counts. The caller's onReset runs before
        // the state's onBackPressed, and returning true consumes the key. Every other key and the
        // down event return false and pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
            entryCallbacks.onReset()

            handled = true
            currentState!!.onBackPressed()
        }

        return handled
    }

    /**
     * Each view is reset to its start values and animated back to the alpha it had before.
     * Overridden alpha values from the layout therefore survive the intro.
     */
    open fun animateIntro() {
        LaunchTimer.markAnimationStart()
        val interpolator = OvershootInterpolator()
        val decelerator = DecelerateInterpolator()
        val context = inputEntrySwitcher.context

        val inputSwitcherAlpha = inputEntrySwitcher.alpha
        inputEntrySwitcher.setAlpha(0.0f)
        // The entry area rises 48 dp into place while it fades in.
        inputEntrySwitcher.setTranslationY(context.dpToPx(48).toFloat())
        val inputEntryAnimation = inputEntrySwitcher
                .animate()
                .alpha(inputSwitcherAlpha)
                .translationY(0.0f)
                .setInterpolator(decelerator)
                .setDuration(ANIMATION_DURATION)
        // When the entry area's animation ends, LaunchTimer.markTotalStart is recorded.
        inputEntryAnimation.setListener(AnimationEndListener())
        inputEntryAnimation.start()

        val iconBackgroundAlpha = iconBackground.alpha
        iconBackground.setScaleX(0.0f)
        iconBackground.setScaleY(0.0f)
        iconBackground.setAlpha(0.0f)
        iconBackground.animate()
                .alpha(iconBackgroundAlpha)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setInterpolator(interpolator)
                .setDuration(ANIMATION_DURATION)
                .start()

        icon.scaleX = 0.0f
        icon.scaleY = 0.0f
        icon.animate()
                .setStartDelay(ANIMATION_DURATION)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setInterpolator(interpolator)
                .setDuration(ANIMATION_DURATION)
                .start()

        val keyboardAlpha = keyboardButton.alpha
        keyboardButton.scaleX = 0.0f
        keyboardButton.scaleY = 0.0f
        keyboardButton.alpha = 0.0f
        keyboardButton.animate()
                .alpha(keyboardAlpha)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setInterpolator(interpolator)
                .setDuration(ANIMATION_DURATION)
                .start()

        val menuButtonAlpha = menuButton.alpha
        menuButton.scaleX = 0.0f
        menuButton.scaleY = 0.0f
        menuButton.alpha = 0.0f
        menuButton.animate()
                .alpha(menuButtonAlpha)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setInterpolator(interpolator)
                .setDuration(ANIMATION_DURATION)
                .start()

        // The hint fades in after 1000 ms. Only this path calls onIntroFinished, so with no
        // visible hint the animated intro never calls it.
        if (hintCard.visibility == View.VISIBLE) {
            val hintAlpha = hintCard.alpha
            hintCard.alpha = 0.0f
            val hintAnimation = hintCard.animate()
                    .alpha(hintAlpha)
                    .setInterpolator(decelerator)
                    .setStartDelay(1000L)
                    .setDuration(ANIMATION_DURATION)
            hintAnimation.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onIntroFinished()
                }
            })
            hintAnimation.start()
        }
    }

    /**
     * The lock is reentrant on the same thread. If the new state's onEnter calls transitionTo
     * again, the inner call's state ends up as currentState, because the outer call reads
     * this.nextState last.
     */
    @Synchronized
    protected fun transitionTo(nextState: State) {
        this.nextState = nextState

        stateChangeListener.onStateChanged(nextState.id)
        currentState?.onExit()
        nextState.onEnter()
        currentState = this.nextState
    }

    class AnimationEndListener: AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            LaunchTimer.markTotalStart()
        }
    }

    fun hideHintContainer() {
        // Fades hintContainer, then makes hintCard INVISIBLE rather than GONE, so the card keeps
        // its layout space.
        ViewCompat.animate(hintContainer).alpha(0.0f).setStartDelay(0L).setDuration(ANIMATION_DURATION).setInterpolator(DecelerateInterpolator()).withEndAction(Runnable {
            hintCard.visibility = View.INVISIBLE
        }).start()
    }

    /**
     * The returned value decides, on attach, whether the hint card is shown.
     */
    open protected fun shouldAdjustLayout(root: ViewGroup): Boolean {
        return false
    }

    /**
     * Hook that runs once the intro is done or skipped while a hint is visible.
     */
    open protected fun onIntroFinished() { }

    /* ---- Entry View Listener ---- */

    override fun onEntryStarted() {
        currentState?.onEntryStarted()
    }

    override fun onEntryChanged(entireEntry: String) {
        // Takes the character at index 0 as the newest input. A digit other than 'd' is added to
        // the field, and anything else removes a digit; for example, "7" adds '7' and "x" removes
        // one. Any message is cleared first.
        val newestEntry = entireEntry[0]

        pinTextView.clearMessage()
        if (newestEntry != 'd' && Character.isDigit(newestEntry))
            pinTextView.addDigit(newestEntry)
        else
            pinTextView.removeDigit()

        currentState?.onEntryChanged(entireEntry)
    }


    override fun onBackspace() {
        // The field is updated before the state sees the event, so state code reads the new field
        // contents.
        pinTextView.removeDigit()
        currentState?.onBackspace()
    }

    override fun onEntryCleared() {
        // Empties the field text directly instead of removing digits one at a time.
        pinTextView.text = ""
        currentState?.onEntryCleared()
    }

    override fun onEntrySubmitted(entireEntry: String) {
        currentState?.onEntrySubmitted(entireEntry)
    }

    /**
     * The outward events a caller receives from this screen: back-key resets plus entries reported
     * by subclasses.
     */
    interface EntryCallbacks {
        fun onReset()

        fun onEntryAdded(entry: String)

        fun onEntryRemoved(entry: String)
    }

    class NoOpEntryCallbacks : EntryCallbacks {
        override fun onReset() { }

        override fun onEntryAdded(entry: String) { }

        override fun onEntryRemoved(entry: String) { }
    }

    /* ---- State machinery ---- */

    protected abstract class State(val id: String) : EntryView.EntryListener {
        /**
         * onEnter is the only hook a State must implement. The others, including all entry
         * callbacks forwarded from LockScreen, do nothing unless overridden.
         */
        abstract fun onEnter()

        open fun onExit() { }

        open fun onBackPressed() { }

        /**
         * The id is also what stateChangeListener and getCurrentStateId expose.
         */
        override fun toString(): String = "<State $id>"

        override fun onEntryStarted() {}

        override fun onEntryChanged(entireEntry: String) {}

        override fun onBackspace() {}

        override fun onEntryCleared() {}

        override fun onEntrySubmitted(entireEntry: String) {}
    }
}
