/*
 * Builds the app lock settings screen from an XML preference resource and hands each setting to a
 * PreferenceItem that decides how it behaves. onCreate points the preference manager at the app's
 * named shared preferences file before inflating the XML. After that it gets the analytics
 * tracker. Every onResume logs a view event, binds each item again to its preference and optional
 * category, and starts the lock service.
 */
package com.getkeepsafe.applock.ui.preferences.view

import android.os.Bundle
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment

import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.analytics.AnalyticsTracker
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.prefs.PreferenceNames
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.ui.preferences.items.AboutPreference
import com.getkeepsafe.applock.ui.preferences.items.ExitPreference
import com.getkeepsafe.applock.ui.preferences.items.HidePreference
import com.getkeepsafe.applock.ui.preferences.items.LockPreference
import com.getkeepsafe.applock.ui.preferences.items.NotificationPreference
import com.getkeepsafe.applock.ui.preferences.items.PreferenceItem
import com.getkeepsafe.applock.ui.preferences.items.PrivacyPreference
import com.getkeepsafe.applock.ui.preferences.items.SecurityPreference
import com.getkeepsafe.applock.ui.preferences.items.UnlockPreference

class AppLockPreferenceFragment : PreferenceFragment() {
    lateinit var analytics: AnalyticsTracker
    /**
     * Items are bound in this array order on every resume.
     */
    private val preferenceItems = arrayOf<PreferenceItem>(
            LockPreference(),
            UnlockPreference(),
            HidePreference(),
            PrivacyPreference(),
            NotificationPreference(),
            ExitPreference(),
            SecurityPreference(),
            AboutPreference())

    /**
     * Maps category keys to PreferenceCategory objects from the inflated hierarchy. It fills
     * lazily and lives as long as the fragment, so each category is looked up at most once.
     */
    private val categoryCache = HashMap<String, PreferenceCategory>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before addPreferencesFromResource, or the inflated preferences would read and
        // write the default shared preferences file instead of the named one.
        preferenceManager.sharedPreferencesName = PreferenceNames.sharedPreferencesName()
        addPreferencesFromResource(R.xml.app_preferences)
        analytics = App.component.analytics
    }

    override fun onResume() {
        super.onResume()
        analytics.track("VIEW_PREFERENCES")
        // Runs on every resume, not once in onCreate, so each item is bound again whenever the
        // screen comes back.
        updatePreferenceCategories()
        AppLockService.start(activity)
    }

    private fun updatePreferenceCategories() {
        for (item in preferenceItems) {
            // Categories are looked up once and then served from the cache
            val categoryKey = item.categoryKey()
            // A null category key passes a null category to bind. Otherwise the cast throws if the
            // key is missing from the XML or names something other than a PreferenceCategory.
            val category = if (categoryKey == null) null
                    else if (categoryCache.containsKey(categoryKey)) categoryCache[categoryKey]
                    else (findPreference(categoryKey) as PreferenceCategory).also { categoryCache[categoryKey] = it }
            // findPreference returns null for a key absent from the resource, and bind then
            // receives that null.
            val preference = findPreference(item.preferenceKey())
            item.bind(activity, analytics, category, preference)
        }
    }
}
