/*
 * Tests the password-reset screen, which confirms a Google-type account through AccountManager
 * before it clears the stored password. Before every test a master password of "1234" is stored,
 * so each case shows whether it was cleared or kept. Accounts and authenticators are set up on the
 * shadow AccountManager. GET_ACCOUNTS is either granted before start or refused through the app's
 * permission activity.
 */
package com.getkeepsafe.applock.ui.signup

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.support.design.R as DesignR
import android.widget.Button
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.permissions.PermissionsActivity
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each use fetches the shadow of the AccountManager for the app at that moment.
   */
  private val accounts get() = shadowOf(AccountManager.get(app))

  @Before
  fun storePassword() {
    app.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, "1234").commit()
  }

  private fun start(grant: Boolean = true): ResetPasswordActivity {
    // Granting GET_ACCOUNTS before the build lets the screen read accounts straight away instead
    // of first asking for the permission.
    if (grant) shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS)
    val activity = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
    // Idling runs the confirmation callbacks posted during start, so the outcome is settled before
    // the test asserts.
    shadowOf(getMainLooper()).idle()
    return activity
  }

  /**
   * Finds the snackbar text by the design library's id. The safe calls make a missing snackbar
   * give null rather than throw.
   */
  private fun ResetPasswordActivity.snackbarText() =
      findViewById<TextView>(DesignR.id.snackbar_text)?.text?.toString()

  private fun storedPassword() = app.prefs().getString(PreferenceKeys.MASTER_PASSWORD, null)

  @Test
  fun confirmedGoogleAccountClearsThePasswordAndOpensSetPassword() {
    // Registering an authenticator for the account type is what lets confirmation succeed.
    accounts.addAuthenticator("com.google")
    accounts.addAccount(Account("me@gmail.com", "com.google"))
    val activity = start()
    // A successful reset leaves an empty string as the stored password, not null.
    assertEquals("", storedPassword())
    assertEquals(SetPasswordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun unconfirmedAccountKeepsThePasswordAndOffersRetry() {
    // No authenticator answers for the account type, so confirming it fails.
    accounts.addAccount(Account("me@gmail.com", "com.google"))
    val activity = start()
    assertEquals("1234", storedPassword())
    // The password is kept, and a snackbar reports the failure and offers a Retry action.
    assertEquals("Your account could not be confirmed", activity.snackbarText())
    assertEquals("Retry", activity.findViewById<Button>(DesignR.id.snackbar_action).text.toString())
    assertFalse(activity.isFinishing)
  }

  @Test
  fun noAccountShowsTheAlertStateAndUnlocksSettings() {
    // No account is added, so the screen finds none.
    val activity = start()
    assertEquals("No Google account found", activity.findViewById<TextView>(R.id.header_text).text.toString())
    assertEquals("Contact support", activity.findViewById<Button>(R.id.button).text.toString())
    assertEquals(app.getColor(R.color.alert), (activity.findViewById<android.view.View>(R.id.root_layout).background as ColorDrawable).color)
    // Drains every service started so far; nextStartedService returns null once none are left,
    // which ends the sequence.
    val services = generateSequence { shadowOf(app).nextStartedService }.toList()
    // One of those intents has an action ending in REMOVE_APP and carries the settings package in
    // its APP extra.
    assertTrue(services.any { it.action!!.endsWith("REMOVE_APP") && it.getStringExtra("com.getkeepsafe.applock.services.extra.APP") == "com.android.settings" })
    assertEquals("1234", storedPassword())
  }

  @Test
  fun refusedPermissionShowsTheSnackbar() {
    // Without the permission the screen first starts PermissionsActivity.
    val activity = start(grant = false)
    val ask = shadowOf(activity).nextStartedActivity
    assertEquals(PermissionsActivity::class.java.name, ask.component!!.className)
    val permissions = Robolectric.buildActivity(PermissionsActivity::class.java, ask).setup().get()
    val request = shadowOf(permissions).lastRequestedPermission
    // Delivers a denial straight to the result callback, as the system dialog would.
    permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    shadowOf(getMainLooper()).idle()

    assertEquals("App Lock needs access to your accounts to reset your PIN.", activity.snackbarText())
    // After the refusal the action button is disabled and the password is kept.
    assertFalse(activity.findViewById<Button>(R.id.button).isEnabled)
    assertEquals("1234", storedPassword())
  }
}
