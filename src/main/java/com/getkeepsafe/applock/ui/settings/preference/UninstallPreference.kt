/*
 * Fills in the uninstall-monitor setting's summary and reacts to its toggle by locking or
 * unlocking every package that AppPackages.getInstallerPackages() returns. The settings fragment
 * calls apply on each resume, which rebuilds the summary from the current lock type and installs a
 * fresh listener.
 */
package com.getkeepsafe.applock.ui.settings.preference

import android.content.Context
import android.preference.Preference

import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.util2.AppPackages

class UninstallPreference : SettingsPreference(PreferenceKeys.APP_LOCK_MONITOR_UNINSTALL) {
    override fun apply(context: Context, analytics: com.getkeepsafe.applock.analytics.AnalyticsHub,
                       preference: Preference, preferenceFragment: android.preference.PreferenceFragment) {
        preference.summary =
                AppLockSettings.getLockType(context).formatLabel(context, R.string.lock_uninstall_description)
        preference.onPreferenceChangeListener =
                UninstallToggleListener(analytics, context)
    }

    private class UninstallToggleListener(private val analytics: com.getkeepsafe.applock.analytics.AnalyticsHub,
                                          private val context: Context) : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
            // The cast throws ClassCastException for any non-Boolean value, including null.
            val enable = newValue as Boolean
            analytics.trackEvent(
                    "TOGGLE_UNINSTALL_MONITOR",
                    "enabled" to enable)
            // The same toggle either adds every installer package to AppLockService or removes
            // every one, so all installer packages share one lock state.
            AppPackages.getInstallerPackages().forEach {
                if (enable) {
                    AppLockService.addApp(context, it)
                } else {
                    AppLockService.removeApp(context, it)
                }
            }
            // Returning true lets the preference persist the new checked state.
            return true
        }
    }
}
