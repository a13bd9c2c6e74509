/*
 * Gates screens on setup. A missing or empty master password sends the user to password setup;
 * otherwise, a missing usage-stats or overlay permission sends them to the permission screen.
 */
package com.getkeepsafe.applock.ui.common.setup

import android.app.Activity
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getStringPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.signup.GrantPermissionsActivity
import com.getkeepsafe.applock.ui.signup.SetPasswordActivity
import com.getkeepsafe.applock.util2.PermissionHelper

object ActivityObserver {
  // Sends the user to password setup or to the permission screen when either is missing.
  // Returns true when a redirect was started.
  @JvmStatic
  fun redirectIfIncomplete(activity: Activity): Boolean {
    val prefs = activity.prefs()
    val hasPassword = prefs.getStringPref(PreferenceKeys.MASTER_PASSWORD)?.isNotEmpty() ?: false

    if (!hasPassword) {
      // Clears the pending lock so the setup screen opens without the overlay asking for a
      // password that is not yet set.
      BaseActivity.releaseLock()
      activity.startActivity(SetPasswordActivity.newIntent(activity))
      return true
    }

    if (!PermissionHelper.hasUsageStatsPermission(activity)
        || !PermissionHelper.isOverlayPermissionGranted(activity)) {
      activity.startActivity(GrantPermissionsActivity.createIntent(activity))
      // Only this branch finishes the calling screen; the password branch leaves it in the back
      // stack.
      activity.finish()
      return true
    }

    return false
  }
}
