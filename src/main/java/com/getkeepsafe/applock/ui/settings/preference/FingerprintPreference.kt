/*
 * Before the fingerprint switch is shown, apply asks Reprint for hardware and an enrolled
 * fingerprint. Otherwise it only reports changes to analytics.
 */
package com.getkeepsafe.applock.ui.settings.preference

import android.content.Context
import android.os.Build
import android.preference.Preference
import android.preference.PreferenceFragment
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.github.ajalt.reprint.core.Reprint

/**
 * Two-state entry stored under FINGERPRINT_UNLOCK_ENABLED. Without a sensor holding an enrolled
 * fingerprint the entry is taken off the screen.
 */
class FingerprintPreference : SettingsPreference(PreferenceKeys.FINGERPRINT_UNLOCK_ENABLED) {
    override fun apply(context: Context, analytics: AnalyticsHub, preference: Preference,
                       preferenceFragment: PreferenceFragment) {
        if (!Reprint.isHardwarePresent() || !Reprint.hasFingerprintRegistered()) {
            preferenceFragment.preferenceScreen.removePreference(preference)
            // Nothing else is set up for an entry that has been removed.
            return
        }

        // Records each flip together with the device maker and model.
        preference.setOnPreferenceChangeListener { _, newValue ->
            analytics.trackEvent("TOGGLE_USE_FINGERPRINT_UNLOCK",
                    "enabled" to newValue,
                    "manufacturer" to Build.MANUFACTURER,
                    "model" to Build.MODEL,
                    "from" to "settings")
            // True accepts the change, so the preference stores newValue under its key.
            true
        }
    }
}
