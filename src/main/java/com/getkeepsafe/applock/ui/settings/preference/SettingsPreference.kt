/*
 * Each subclass names one preference key and sets that preference up in apply; the fragment hands
 * it the preference that matches the key.
 */
package com.getkeepsafe.applock.ui.settings.preference

import android.content.Context
import android.preference.Preference
import android.preference.PreferenceFragment
import com.getkeepsafe.applock.analytics.AnalyticsHub

/**
 * One entry of the settings screen: the key of its preference in app_preferences.xml, and what
 * the fragment does to that preference on every resume.
 */
abstract class SettingsPreference(val key: String) {
    /**
     * Any setup an entry needs goes here, from its summary to removing itself from the screen.
     */
    abstract fun apply(context: Context, analytics: AnalyticsHub, preference: Preference,
                       preferenceFragment: PreferenceFragment)
}
