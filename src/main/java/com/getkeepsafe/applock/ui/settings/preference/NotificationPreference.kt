/*
 * apply enables the switch only under device admin and shows the stored value, with true as the
 * default. On a change it writes the value, refreshes the device-admin entry and restarts polling.
 */
package com.getkeepsafe.applock.ui.settings.preference

import android.content.Context
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.TwoStatePreference
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.util2.DeviceAdminManager

/**
 * Two-state entry for NOTIFICATION_ENABLED, which the device-admin entry writes too, so each
 * refreshes the other. Without device admin the service always shows its notification, so the
 * entry is only enabled while admin is active.
 */
class NotificationPreference : SettingsPreference(PreferenceKeys.NOTIFICATION_ENABLED) {
    override fun apply(context: Context, analytics: AnalyticsHub, preference: Preference,
                       preferenceFragment: PreferenceFragment) {
        // Read again on every apply, so the enabled state follows admin being granted or revoked.
        preference.isEnabled = DeviceAdminManager.isAdminActive(context)
        (preference as TwoStatePreference).isChecked =
                context.prefs().getBoolean(PreferenceKeys.NOTIFICATION_ENABLED, true)

        // Writes newValue itself before the other steps, so DeviceAdminPreference and the service
        // already read the new value. Returning true then lets the preference store the same value
        // again.
        preference.setOnPreferenceChangeListener { _, newValue ->
            context.prefs().edit().putBoolean(PreferenceKeys.NOTIFICATION_ENABLED, newValue as Boolean).also { editor ->
                if (AppLockSettings.shouldCommit()) {
                    // commit writes to disk before it returns, and apply writes in the background;
                    // both change the in-memory value at once.
                    editor.commit()
                } else {
                    editor.apply()
                }
            }
            // Skipped when the screen holds no device-admin entry.
            preferenceFragment.findPreference(PreferenceKeys.DEVICE_ADMIN)?.let {
                DeviceAdminPreference().apply(context, analytics, it, preferenceFragment)
            }
            // The service shows or hides its notification on this command.
            AppLockService.enablePolling(context)
            true
        }
    }
}
