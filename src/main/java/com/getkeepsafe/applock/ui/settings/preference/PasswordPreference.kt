/*
 * Shows a summary for the current lock type and opens SetPasswordActivity in password-only mode on
 * a tap; nothing here writes LOCK_TYPE.
 */
package com.getkeepsafe.applock.ui.settings.preference

import android.content.Context
import android.preference.Preference
import android.preference.PreferenceFragment
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.ui.signup.SetPasswordActivity

/**
 * Changes the master password through the password-only mode of SetPasswordActivity.
 */
class PasswordPreference : SettingsPreference(PreferenceKeys.LOCK_TYPE) {
    override fun apply(context: Context, analytics: AnalyticsHub, preference: Preference,
                       preferenceFragment: PreferenceFragment) {
        preference.summary =
                AppLockSettings.getLockType(context).formatLabel(context, R.string.settings_change_password_description)
        // Returning true marks the click as handled, so the framework does not also act on it, for
        // example by launching an attached intent.
        preference.setOnPreferenceClickListener {
            context.startActivity(SetPasswordActivity.newPasswordOnlyIntent(context))
            true
        }
    }
}
