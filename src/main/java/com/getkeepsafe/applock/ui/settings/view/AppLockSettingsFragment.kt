/*
 * Shows the settings screen from an XML resource and binds each setting's behaviour to it.
 * onCreate points the preference manager at the app's default preferences file and inflates the
 * entries. Each onResume logs a view event, lets every SettingsPreference in preferenceItems
 * configure its matching entry, then enables service polling. Because this runs on every resume,
 * summaries and listeners are rebuilt from current state each time the screen returns.
 */
package com.getkeepsafe.applock.ui.settings.view

import android.os.Bundle
import android.preference.PreferenceFragment

import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.PreferenceFiles
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.ui.settings.preference.DeviceAdminPreference
import com.getkeepsafe.applock.ui.settings.preference.FingerprintPreference
import com.getkeepsafe.applock.ui.settings.preference.HidePreference
import com.getkeepsafe.applock.ui.settings.preference.LockDelayPreference
import com.getkeepsafe.applock.ui.settings.preference.NotificationPreference
import com.getkeepsafe.applock.ui.settings.preference.PasswordPreference
import com.getkeepsafe.applock.ui.settings.preference.ResetPreference
import com.getkeepsafe.applock.ui.settings.preference.SettingsPreference
import com.getkeepsafe.applock.ui.settings.preference.UninstallPreference

class AppLockSettingsFragment : PreferenceFragment() {
    /**
     * Applied in this order. Each item's key must match an entry in app_preferences to have any
     * effect.
     */
    private val preferenceItems = arrayOf<SettingsPreference>(
            FingerprintPreference(),
            HidePreference(),
            DeviceAdminPreference(),
            LockDelayPreference(),
            NotificationPreference(),
            UninstallPreference(),
            PasswordPreference(),
            ResetPreference()
    )

    lateinit var analytics: com.getkeepsafe.applock.analytics.AnalyticsHub

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before inflation so the inflated preferences read and write this file rather than
        // the default one.
        preferenceManager.sharedPreferencesName = PreferenceFiles.DEFAULT_FILE
        @Suppress("DEPRECATION")
        addPreferencesFromResource(R.xml.app_preferences)

        analytics = App.requireGlobals().analytics
    }

    override fun onResume() {
        super.onResume()
        analytics.trackEvent("VIEW_PREFERENCES")

        updatePreferences()
        AppLockService.enablePolling(activity)
    }

    private fun updatePreferences() {
        preferenceItems.forEach {
            // Keys with no matching preference are skipped silently.
            findPreference(it.key)?.let { preference -> it.apply(activity, analytics, preference, this) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
