/*
 * Drives the first-run set-up flow under Robolectric: the app list's redirects, choosing and
 * confirming a PIN or pattern, the optional email step, the password-only mode, the fingerprint
 * switch and the usage-access screen. Each test builds activities through Robolectric controllers,
 * presses views by id and drains the main looper so posted work runs before it asserts. Screens
 * pass state to each other only through shared preferences and the intents they start. The tests
 * read those intents from the shadows and feed them to the next controller. Usage access is faked
 * through the shadow AppOpsManager mode, and overlay permission through ShadowSettings.
 */
package com.getkeepsafe.applock.ui.signup

import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper.getMainLooper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.main.view.AppListActivity
import com.getkeepsafe.applock.views.LockPatternView
import com.github.ajalt.reprint.core.Reprint
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
  /**
   * Application context shared by every helper; preferences written through it are the ones the
   * activities under test read.
   */
  private val app = RuntimeEnvironment.getApplication()

  /**
   * setup() runs create, start and resume before get() returns the activity. The default intent
   * starts the full first-run flow, while tests may pass a redirect intent or the password-only
   * intent instead.
   */
  private fun startSetPassword(intent: Intent = Intent(app, SetPasswordActivity::class.java)) =
      Robolectric.buildActivity(SetPasswordActivity::class.java, intent).setup().get()

  /**
   * performClick runs the listener at once, but anything it posts to the main looper runs only on
   * idle, so every click is followed by one to keep assertions in step.
   */
  private fun SetPasswordActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(getMainLooper()).idle()
  }

  /**
   * Each character is mapped to its key by subtracting '0': for "1234", '1' - '0' is 1, so
   * R.id.one is pressed first. A non-digit would index out of range. Submit is pressed last, so
   * one call is one complete entry.
   */
  private fun SetPasswordActivity.enterPin(pin: String) {
    val keys = listOf(R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine)
    pin.forEach { click(keys[it - '0']) }
    click(R.id.pin_entry_submit_button)
  }

  /**
   * Null means no password is stored, which is what the first-entry and mismatch checks expect.
   */
  private fun storedPassword() = app.prefs().getString(PreferenceKeys.MASTER_PASSWORD, null)

  /**
   * Sets the usage-stats app-op for this process's uid and package on the shadow; the app list and
   * permission screen are asserted to follow this mode.
   */
  private fun setUsageStatsMode(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

  @Test
  fun appListStartRedirectsUntilSetUpIsComplete() {
    // With no stored password the list starts the set-password screen but does not finish itself,
    // unlike the permission redirect below.
    var list = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
    assertEquals(SetPasswordActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    assertFalse(list.isFinishing)

    // With a password but no usage access, the permission screen replaces the list.
    app.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, "1234").commit()
    // MODE_IGNORED makes usage access count as not granted.
    setUsageStatsMode(AppOpsManager.MODE_IGNORED)
    list = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
    assertEquals(GrantPermissionsActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    // In this case the list finishes itself, so the permission screen takes its place rather than
    // sitting above it.
    assertTrue(list.isFinishing)
  }

  @Test
  fun pinEnteredConfirmedAndStoredThenEmailSkipped() {
    // As a new user starts it: the launcher's app list sends the user to set-up.
    val launcher = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
    // Reuses the intent the list started, so the set-up screen gets exactly what a new user's
    // launch gives it.
    val activity = startSetPassword(shadowOf(launcher).nextStartedActivity)
    // Starting first-run records the install version and timestamp; the password-only test asserts
    // the timestamp stays absent in that mode.
    assertEquals(42, app.prefs().getInt(PreferenceKeys.INSTALL_VERSION_CODE, 0))
    assertTrue(app.prefs().contains(PreferenceKeys.INSTALL_TIMESTAMP))
    assertEquals("Welcome to App Lock", activity.findViewById<TextView>(R.id.header_text).text.toString())
    // No fingerprint sensor is set in this test, so the fingerprint option stays hidden.
    assertEquals(View.GONE, activity.findViewById<View>(R.id.fingerprint_button_container).visibility)

    activity.click(R.id.button_create_pin)
    activity.enterPin("1234")
    // The first entry only moves to confirmation; nothing is stored until a second, matching
    // entry.
    assertNull(storedPassword())
    activity.enterPin("1234")
    assertEquals("1234", storedPassword())

    // Skipping the email step stores no email and finishes both the set-up screen and the launcher
    // list that opened it.
    activity.click(R.id.skip)
    assertNull(app.prefs().getString(PreferenceKeys.USER_EMAIL, null))
    assertTrue(activity.isFinishing)
    assertTrue(launcher.isFinishing)

    // The app list comes back and sends the user on while usage access is missing.
    setUsageStatsMode(AppOpsManager.MODE_IGNORED)
    val list = startNextAppList(activity)
    assertEquals(GrantPermissionsActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
  }

  /**
   * Asserts that the set-up screen's next started activity is the app list, then builds the list
   * from that very intent so its redirect checks run as they would after set-up.
   */
  private fun startNextAppList(activity: SetPasswordActivity): AppListActivity {
    val next = shadowOf(activity).nextStartedActivity
    assertEquals(AppListActivity::class.java.name, next.component!!.className)
    return Robolectric.buildActivity(AppListActivity::class.java, next).setup().get()
  }

  @Test
  fun confirmMismatchReturnsToEnterWithNothingStored() {
    val activity = startSetPassword()
    activity.click(R.id.button_create_pin)
    activity.enterPin("1234")
    // A differing confirmation stores nothing and logs ERROR_CONFIRM_PASSWORD; the check compares
    // the first element of each recorded analytics event with that name.
    activity.enterPin("5678")
    assertNull(storedPassword())
    assertTrue(FirebaseAnalytics.getInstance(app).events.any { it.first == "ERROR_CONFIRM_PASSWORD" })

    // Typing again starts over from the first entry.
    activity.enterPin("2468")
    // After a mismatch the screen is back at the first entry, so two matching entries of a new PIN
    // are enough to store it.
    activity.enterPin("2468")
    assertEquals("2468", storedPassword())
  }

  @Test
  fun patternChosenAndStoredThroughThePatternView() {
    val activity = startSetPassword()
    activity.click(R.id.button_create_pattern)
    // The pattern view is found by walking the window's view tree, since no id is used to reach
    // it.
    val view = findPatternView(activity.window.decorView)!!
    val spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)
    view.measure(spec, spec)
    // Measuring and laying out at 300 by 300 px gives getCenterXForColumn and getCenterYForRow
    // real coordinates. With no layout the view has zero size and every touch would land on the
    // same point.
    view.layout(0, 0, 300, 300)
    val cells = listOf(LockPatternView.Cell(0, 0), LockPatternView.Cell(0, 1), LockPatternView.Cell(1, 1), LockPatternView.Cell(2, 1))
    // The same gesture is drawn twice, once to choose the pattern and once to confirm it, like the
    // two PIN entries.
    repeat(2) {
      // Each gesture has its own downTime. Move events are one millisecond apart and the up comes
      // ten milliseconds after the down.
      val time = SystemClock.uptimeMillis()
      cells.forEachIndexed { i, cell ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action,
            view.getCenterXForColumn(cell.column), view.getCenterYForRow(cell.row), 0))
      }
      val last = cells.last()
      view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP,
          view.getCenterXForColumn(last.column), view.getCenterYForRow(last.row), 0))
      // Idling after each gesture lets the screen handle one entry before the next gesture starts.
      shadowOf(getMainLooper()).idle()
    }
    // The stored password is the string form that patternToString gives for the drawn cells.
    assertEquals(LockPatternView.patternToString(cells), storedPassword())
  }

  /**
   * Depth-first search in child order that returns the first LockPatternView, or null if there is
   * none. The sequence is lazy, so the search stops at the first match.
   */
  private fun findPatternView(view: View): LockPatternView? = when (view) {
    is LockPatternView -> view
    is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findPatternView(view.getChildAt(it)) }.firstOrNull()
    else -> null
  }

  @Test
  fun invalidEmailRefusedAndValidOneStoredTrimmed() {
    val activity = startSetPassword()
    activity.click(R.id.button_create_pin)
    activity.enterPin("1234")
    activity.enterPin("1234")

    activity.findViewById<EditText>(R.id.enter_email).setText("not an email")
    activity.click(R.id.enter)
    assertEquals("Please enter a valid email address", activity.findViewById<TextView>(R.id.email_message).text.toString())
    assertNull(app.prefs().getString(PreferenceKeys.USER_EMAIL, null))
    // An invalid address shows the message, stores nothing and leaves the screen open.
    assertFalse(activity.isFinishing)

    // Leading and trailing spaces are removed before the address is stored.
    activity.findViewById<EditText>(R.id.enter_email).setText("  me@example.com ")
    activity.click(R.id.enter)
    assertEquals("me@example.com", app.prefs().getString(PreferenceKeys.USER_EMAIL, null))
    assertTrue(activity.isFinishing)

    // With both permissions granted, the app list that comes back stays.
    setUsageStatsMode(AppOpsManager.MODE_ALLOWED)
    ShadowSettings.setCanDrawOverlays(true)
    // With usage access and overlay permission both granted, the list that comes back starts
    // nothing and does not finish.
    val list = startNextAppList(activity)
    assertNull(shadowOf(list).nextStartedActivity)
    assertFalse(list.isFinishing)
  }

  @Test
  fun passwordOnlyModeEndsAfterThePassword() {
    // A sensor is present and enrolled here, yet the option stays hidden, so password-only mode
    // alone hides it.
    Reprint.setSensor(hardwarePresent = true, fingerprintRegistered = true)
    val activity = startSetPassword(SetPasswordActivity.newPasswordOnlyIntent(app))
    // Password-only mode records no install timestamp.
    assertFalse(app.prefs().contains(PreferenceKeys.INSTALL_TIMESTAMP))
    assertEquals("Choose your new password", activity.findViewById<TextView>(R.id.header_text).text.toString())
    assertEquals(View.GONE, activity.findViewById<View>(R.id.fingerprint_button_container).visibility)

    activity.click(R.id.button_create_pin)
    activity.enterPin("9876")
    activity.enterPin("9876")
    assertEquals("9876", storedPassword())
    assertTrue(activity.isFinishing)
    // In this mode the screen finishes once the password is stored and starts nothing, so there is
    // no email step.
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun fingerprintSwitchShownWithAnEnrolledSensorAndStored() {
    // Sensor state is set before the activity is built, because visibility is checked straight
    // after setup.
    Reprint.setSensor(hardwarePresent = true, fingerprintRegistered = true)
    val activity = startSetPassword()
    assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fingerprint_button_container).visibility)
    // Clicking the button turns the switch on and saves FINGERPRINT_UNLOCK_ENABLED.
    activity.click(R.id.fingerprint_button)
    assertTrue(activity.findViewById<SwitchCompat>(R.id.fingerprint_switch).isChecked)
    assertTrue(app.prefs().getBoolean(PreferenceKeys.FINGERPRINT_UNLOCK_ENABLED, false))
  }

  @Test
  fun grantPermissionsAsksForUsageStatsThenOpensTheAppList() {
    setUsageStatsMode(AppOpsManager.MODE_IGNORED)
    // Overlay permission is already granted, so usage access is the only thing missing; the screen
    // labels it as step 2 of 2.
    ShadowSettings.setCanDrawOverlays(true)
    val controller = Robolectric.buildActivity(GrantPermissionsActivity::class.java).setup()
    val activity = controller.get()
    assertEquals("Allow usage access", activity.findViewById<TextView>(R.id.header_text).text.toString())
    assertEquals("Step 2 of 2", activity.findViewById<TextView>(R.id.step_text).text.toString())

    activity.findViewById<View>(R.id.button).performClick()
    // The button opens the system usage-access settings, and this screen stays open so it can
    // check again when the user returns.
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    assertFalse(activity.isFinishing)

    setUsageStatsMode(AppOpsManager.MODE_ALLOWED)
    // Pausing and resuming stands in for coming back from Settings. With the mode now allowed, the
    // screen opens the app list and finishes.
    controller.pause().resume()
    assertEquals(AppListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    assertTrue(activity.isFinishing)
  }
}
