/*
 * Tests the lock-screen view: PIN and pattern entry against the stored master password, the
 * lockout after wrong entries, fingerprint unlock, drawing of the lockout timer, and the overflow
 * menu. Each test hosts the view in a bare Activity with "1234" as the master password and records
 * unlocks through the entry callbacks. Wrong entries never reach that list. Lockout start and end
 * times and the wrong-entry count are kept in preferences, so a new lock screen takes up a lockout
 * left by an earlier one. Time is moved forward by idling the main looper for a duration.
 */
package com.getkeepsafe.applock.views.entry

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.switchboard.AdExperiment
import com.getkeepsafe.applock.views.CircleProgressBar
import com.getkeepsafe.applock.views.LockPatternView
import com.getkeepsafe.applock.views.LockType
import com.getkeepsafe.applock.views.PinTextView
import com.github.ajalt.reprint.core.Reprint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PinUnlockViewTest {
    private lateinit var activity: Activity
    /**
     * Holds what onEntryAdded receives; if it stays empty, nothing unlocked.
     */
    private val entered = mutableListOf<String>()
    /**
     * Maps each digit to its key; getValue throws for any character not in the map.
     */
    private val digits = mapOf('0' to R.id.zero, '1' to R.id.one, '2' to R.id.two, '3' to R.id.three,
            '4' to R.id.four, '5' to R.id.five, '6' to R.id.six, '7' to R.id.seven, '8' to R.id.eight, '9' to R.id.nine)

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        setMasterPassword("1234")
    }

    private fun setMasterPassword(password: String) =
            activity.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, password).commit()

    /** A lock screen as the overlay shows it: built for the saved lock type, in a window. */
    private fun showLockScreen(type: LockType = LockType.PIN): PinUnlockView {
        val screen = PinUnlockView(activity, type)
        screen.entryCallbacks = object : LockScreen.EntryCallbacks {
            override fun onReset() {}
            override fun onEntryAdded(entry: String) { entered.add(entry) }
            override fun onEntryRemoved(entry: String) {}
        }
        activity.setContentView(screen.rootView)
        // Idling for zero runs tasks posted while the view was set up, without moving the clock.
        idle(Duration.ZERO)
        return screen
    }

    private fun idle(duration: Duration) = shadowOf(getMainLooper()).idleFor(duration)

    /**
     * No submit is pressed. The assertions after each call show that four digits are enough for
     * the screen to judge the entry.
     */
    private fun type(screen: PinUnlockView, pin: String) =
            pin.forEach { screen.rootView.findViewById<View>(digits.getValue(it)).performClick() }

    /**
     * Length of the stored lockout in milliseconds; 0 when neither time is stored.
     */
    private fun lockout() = activity.prefs().run {
        getLong(PreferenceKeys.LOCKOUT_END, 0) - getLong(PreferenceKeys.LOCKOUT_START, 0)
    }

    @Test
    fun wrongPinShowsTheErrorAndTypingAgainClearsIt() {
        val screen = showLockScreen()
        type(screen, "5678")

        assertEquals("ENTRY_ERROR_STATE", screen.getCurrentStateId())
        assertEquals("Wrong PIN", screen.rootView.findViewById<PinTextView>(R.id.pin_entry_pin_field).getErrorText())
        // Each wrong entry adds one to INCORRECT_PIN_ENTRY_COUNT in preferences.
        assertEquals(1, activity.prefs().getInt(PreferenceKeys.INCORRECT_PIN_ENTRY_COUNT, 0))

        type(screen, "1")
        // A single new digit clears the error state.
        assertEquals("ENTRY_NORMAL_STATE", screen.getCurrentStateId())
        idle(Duration.ofSeconds(1))
        // A second later nothing has been entered, since "1" alone is incomplete.
        assertTrue(entered.isEmpty())
    }

    @Test
    fun threeWrongEntriesLockThePadForTwentySecondsThenDoubleAcrossLockScreens() {
        val screen = showLockScreen()
        repeat(3) { type(screen, "5678") }

        assertEquals("LOCKED_STATE", screen.getCurrentStateId())
        // The third wrong entry starts a 20 000 ms lockout.
        assertEquals(20_000L, lockout())
        // The pad takes no entries while locked, the right PIN included.
        type(screen, "1234")
        // A new lock screen (the next locked app) resumes the lockout kept in preferences.
        assertEquals("LOCKED_STATE", PinUnlockView(activity, LockType.PIN).getCurrentStateId())

        idle(Duration.ofSeconds(20))
        // After 20 s of looper time the same screen returns to normal entry.
        assertEquals("ENTRY_NORMAL_STATE", screen.getCurrentStateId())
        assertTrue(entered.isEmpty())

        // The lockout lies 21 s (of wall time) in the past: a new lock screen takes entries, and as
        // the count was not reset, the next wrong entry locks for twice as long.
        val prefs = activity.prefs()
        // Moves both stored times 21 000 ms back, so the whole lockout lies in the past and a
        // screen built now treats it as over. The wrong-entry count stays at 3.
        prefs.edit().putLong(PreferenceKeys.LOCKOUT_START, prefs.getLong(PreferenceKeys.LOCKOUT_START, 0) - 21_000)
                .putLong(PreferenceKeys.LOCKOUT_END, prefs.getLong(PreferenceKeys.LOCKOUT_END, 0) - 21_000).commit()
        val next = showLockScreen()
        assertEquals("ENTRY_NORMAL_STATE", next.getCurrentStateId())
        type(next, "9999")
        assertEquals("LOCKED_STATE", next.getCurrentStateId())
        // The fourth wrong entry gives 40 000 ms, twice the first lockout.
        assertEquals(40_000L, lockout())
    }

    @Test
    fun lockoutTimerDrawsEvenWhenLaidOutTooSmallForText() {
        val timer = CircleProgressBar(activity)
        // 10 px square, the size the test name calls too small for the text.
        val size = View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY)
        timer.measure(size, size)
        timer.layout(0, 0, timer.measuredWidth, timer.measuredHeight)
        val canvas = Canvas(Bitmap.createBitmap(timer.measuredWidth, timer.measuredHeight, Bitmap.Config.ARGB_8888))
        // Drawn on its own thread, so a draw that never ends fails the test instead of hanging it.
        val drawing = Thread { timer.draw(canvas) }.apply { isDaemon = true; start(); join(10_000) }
        assertFalse(drawing.isAlive)
    }

    @Test
    fun lockoutStopsGrowingAt320Seconds() {
        // The count starts at nine, so the next wrong entry is the tenth; the lockout it starts is
        // 320 000 ms.
        activity.prefs().edit().putInt(PreferenceKeys.INCORRECT_PIN_ENTRY_COUNT, 9).commit()
        type(showLockScreen(), "5678")
        assertEquals(320_000L, lockout())
    }

    @Test
    fun drawnPatternUnlocks() {
        // Top-left, across the top row (jumping over its centre), then down the right column.
        setMasterPassword("abcfi")
        showLockScreen(LockType.PATTERN)
        // For the PATTERN type, the container is a ViewFlipper whose current child is the pattern
        // view.
        val pattern = activity.findViewById<View>(R.id.pin_entry_container).let {
            (it as android.widget.ViewFlipper).currentView as LockPatternView
        }
        // Pairs are (row, column). The second point skips a column, so the stroke crosses the
        // middle cell of the top row.
        val points = listOf(0 to 0, 0 to 2, 1 to 2, 2 to 2).map { (row, column) ->
            pattern.getCenterXForColumn(column) to pattern.getCenterYForRow(row)
        }
        val time = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            // All events share one downTime and are 10 ms apart; the up comes at 50 ms.
            pattern.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, y, 0))
        }
        pattern.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, points.last().first, points.last().second, 0))

        idle(Duration.ofSeconds(1))
        // The drawn pattern matches the stored password and reaches the callback as exactly that
        // string.
        assertEquals(listOf("abcfi"), entered)
    }

    @Test
    fun fingerprintUnlocksWhenEnabledAndASensorIsPresent() {
        activity.prefs().edit().putBoolean(PreferenceKeys.FINGERPRINT_UNLOCK_ENABLED, true).commit()
        Reprint.setSensor(hardwarePresent = true, fingerprintRegistered = true)
        val screen = showLockScreen()
        // With fingerprint unlock enabled and an enrolled sensor, the screen opens in the
        // fingerprint state.
        assertEquals("FINGERPRINT_NORMAL_STATE", screen.getCurrentStateId())

        Reprint.setNextResult(false)
        // Idling delivers the failed reading set just before.
        idle(Duration.ZERO)
        assertEquals("FINGERPRINT_ERROR_STATE", screen.getCurrentStateId())
        assertEquals("Fingerprint not recognized", screen.rootView.findViewById<PinTextView>(R.id.pin_entry_pin_field).getErrorText())

        // The sensor keeps listening after a failed touch; the next one unlocks (with no typed entry).
        Reprint.setNextResult(true)
        idle(Duration.ofSeconds(1))
        // A fingerprint unlock reports an empty string as its entry.
        assertEquals(listOf(""), entered)
    }

    @Test
    fun removeAdsMenuItemShowsOnlyWhenAdsCanBeSeen() {
        val screen = showLockScreen()
        screen.menuButton.performClick()
        // In the default cohort the remove-ads item is hidden.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.menu_remove_ads).isVisible)

        activity.prefs().edit().putInt(PreferenceKeys.ADS_EXPERIMENT_COHORT, AdExperiment.COHORT_TREATMENT_A).commit()
        screen.menuButton.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals("Reset PIN", menu.findItem(R.id.menu_reset_password).title)
        // The same screen shows the item on the next open once the cohort changes, so visibility
        // is decided each time the menu opens.
        assertTrue(menu.findItem(R.id.menu_remove_ads).isVisible)
    }
}
