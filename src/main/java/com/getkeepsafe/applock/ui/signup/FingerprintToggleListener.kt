/*
 * Handles taps on the welcome screen's fingerprint button. It flips the fingerprint switch,
 * reports the new state to the fragment's analytics, and stores it under
 * FINGERPRINT_UNLOCK_ENABLED, so after a tap the preference matches what the switch shows.
 */
package com.getkeepsafe.applock.ui.signup

import android.os.Build
import android.support.v7.widget.SwitchCompat
import android.view.View
import com.getkeepsafe.applock.ResourceIds
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs

class FingerprintToggleListener(
        private val rootView: View,
        private val welcomeFragment: WelcomeFragment,
        private val showWelcome: Boolean) : View.OnClickListener {

    override fun onClick(v: View?) {
        val fingerprintSwitch = rootView.findViewById(ResourceIds.Id.fingerprint_switch) as SwitchCompat
        // The switch is toggled before anything is read, so isChecked below is the new state that
        // both the event and the stored preference record.
        fingerprintSwitch.toggle()

        val prefs = fingerprintSwitch.context.prefs()
        val editor = prefs.edit()

        welcomeFragment.analytics.trackEvent("TOGGLE_USE_FINGERPRINT_UNLOCK",
                "enabled" to fingerprintSwitch.isChecked,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "from" to "welcome")

        editor.putBoolean(PreferenceKeys.FINGERPRINT_UNLOCK_ENABLED, fingerprintSwitch.isChecked)
        // commit writes synchronously on this thread; apply returns at once and writes in the
        // background.
        if (AppLockSettings.shouldCommit()) {
            editor.commit()
        } else {
            editor.apply()
        }
    }
}
