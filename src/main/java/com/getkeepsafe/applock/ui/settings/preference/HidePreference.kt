/*
 * Refreshes the hide-input entry's summary from the current lock type each time apply runs, and
 * sets no listener.
 */
package com.getkeepsafe.applock.ui.settings.preference

import android.content.Context
import android.preference.Preference
import android.preference.PreferenceFragment
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys

/**
 * Two-state entry stored under STEALTH_PATTERN, which the PIN and pattern entry views read to hide
 * the input as it is made on the lock screen.
 */
class HidePreference : SettingsPreference(PreferenceKeys.STEALTH_PATTERN) {
    override fun apply(context: Context, analytics: AnalyticsHub, preference: Preference,
                       preferenceFragment: PreferenceFragment) {
        // formatLabel fills settings_hide_description for the current lock type, so a change of
        // lock type shows on the next apply.
        preference.summary =
                AppLockSettings.getLockType(context).formatLabel(context, R.string.settings_hide_description)
    }
}
