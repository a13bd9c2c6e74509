/*
 * Shows the first signup screen, where the user picks a PIN or pattern lock and, when fingerprints
 * can be used, turns fingerprint unlock on or off. The showWelcome argument set by newInstance
 * picks the header text and whether the fingerprint option appears. PIN and pattern taps are
 * forwarded to the host SetPasswordActivity. The fingerprint button is handled by
 * FingerprintToggleListener, which reads the analytics field set up in onCreate.
 */
package com.getkeepsafe.applock.ui.signup

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.views.LockType
import com.github.ajalt.reprint.core.Reprint

class WelcomeFragment : Fragment() {
    lateinit var analytics: AnalyticsHub

    companion object {
        val SHOW_WELCOME_ARG = "bundle-args-show-welcome"
        /**
         * Puts the flag in the arguments Bundle, which the framework keeps when it recreates the
         * fragment, unlike a constructor parameter.
         */
        fun newInstance(showWelcome: Boolean) : WelcomeFragment {
            val fragment = WelcomeFragment()
            val args = Bundle()
            args.putBoolean(SHOW_WELCOME_ARG, showWelcome)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and with it the analytics reference, across configuration changes
        // instead of recreating it.
        retainInstance = true
        analytics = App.requireGlobals().analytics
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Missing arguments and a missing key both count as true, the full welcome case.
        val showWelcome = arguments?.getBoolean(SHOW_WELCOME_ARG, true) ?: true
        val rootView = inflater.inflate(R.layout.fragment_welcome, container, false)

        val headerTextView = rootView.findViewById(ResourceIds.Id.header_text) as TextView
        headerTextView.setText(if (showWelcome) R.string.activity_welcome_header else R.string.activity_welcome_header_reset)

        val pinButton = rootView.findViewById(ResourceIds.Id.button_create_pin) as Button
        // The host activity must be a SetPasswordActivity, or this cast throws when the button is
        // tapped.
        pinButton.setOnClickListener({
            (activity as SetPasswordActivity).onInputTypeSelected(LockType.PIN)
        })

        val patternButton = rootView.findViewById(ResourceIds.Id.button_create_pattern) as Button
        patternButton.setOnClickListener({
            (activity as SetPasswordActivity).onInputTypeSelected(LockType.PATTERN)
        })

        val fingerprintAvailable = Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()

        val fingerprintLayout = rootView.findViewById(ResourceIds.Id.fingerprint_button_container) as FrameLayout
        // The container is shown only when hardware is present, a fingerprint is enrolled and this
        // is the welcome case; the reset case hides it even on capable devices.
        fingerprintLayout.visibility = when {
            !fingerprintAvailable -> View.GONE
            !showWelcome -> View.GONE
            else -> View.VISIBLE
        }

        // This block is gated on availability alone, so in the reset case the switch is still
        // synced with the stored preference while its container stays hidden.
        if (fingerprintAvailable) {
            val fingerprintToggled = rootView.context.prefs().getBooleanPref(PreferenceKeys.FINGERPRINT_UNLOCK_ENABLED)
            val fingerprintSwitch = rootView.findViewById(ResourceIds.Id.fingerprint_switch) as SwitchCompat
            fingerprintSwitch.isChecked = fingerprintToggled

            val enableFingerprintButton = rootView.findViewById(ResourceIds.Id.fingerprint_button) as Button
            enableFingerprintButton.setOnClickListener(FingerprintToggleListener(rootView, this, showWelcome))
        }

        return rootView
    }

     override fun onResume() {
        super.onResume()
        analytics.trackEvent("VIEW_SELECT_PASSWORD_TYPE")
    }

     override fun onDestroyView() {
        super.onDestroyView()
    }
}
