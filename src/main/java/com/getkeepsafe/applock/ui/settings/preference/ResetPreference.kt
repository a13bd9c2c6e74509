/*
 * Ties a tap on the reset entry to ResetPasswordActivity; the entry's key is written here as a
 * literal rather than taken from PreferenceKeys.
 */
package com.getkeepsafe.applock.ui.settings.preference

import android.content.Context
import android.preference.Preference
import android.preference.PreferenceFragment
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.ui.signup.ResetPasswordActivity

/**
 * Opens the reset-password screen, keeping the settings screen below it.
 */
class ResetPreference : SettingsPreference("preferences-reset-password") {
    override fun apply(context: Context, analytics: AnalyticsHub, preference: Preference,
                       preferenceFragment: PreferenceFragment) {
        preference.setOnPreferenceClickListener {
            // The lock overlay opens the same screen with true; from settings the flag is false.
            context.startActivity(ResetPasswordActivity.createIntent(context, false))
            true
        }
    }
}
