/*
 * Backs a settings entry that suspends app locking for a chosen number of hours by storing an
 * absolute deadline in milliseconds. apply builds one dialog label per hour option. A pick either
 * clears the deadline to 0 or sets it to now plus the chosen hours, then refreshes the summary.
 * The summary compares the stored deadline with the current time, so it reports locking as enabled
 * again once the deadline has passed.
 */
package com.getkeepsafe.applock.ui.settings.preference

import android.content.Context
import android.preference.Preference
import android.preference.PreferenceFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getLongPref
import com.getkeepsafe.applock.preferences.prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class LockDelayPreference : SettingsPreference(PreferenceKeys.APP_LOCK_DISABLED_UNTIL) {
    /**
     * A negative entry means no delay. The dialog lists its labels in this order, so an item's
     * position indexes straight into this array.
     */
    private val hourOptions = intArrayOf(-1, 1, 3, 9, 12)

    override fun apply(context: Context, analytics: AnalyticsHub, preference: Preference,
                           preferenceFragment: PreferenceFragment) {
        val res = context.resources

        updateSummary(context, preference)

        val choices = ArrayList<String>(hourOptions.size).apply {
            hourOptions.forEach { time ->
                val string = if (time < 0) {
                    res.getString(R.string.settings_disable_locking_choice_none)
                } else {
                    // time is passed twice: once to choose the plural form and once as the format
                    // argument.
                    res.getQuantityString(R.plurals.settings_disable_locking_choice_hours, time, time)
                }
                add(string)
            }
        }

        preference.setOnPreferenceClickListener {
            MaterialDialog.Builder(context).let { b ->
                b.title(R.string.settings_disable_locking_title)
                        .items(choices)
                        .itemsCallback(MaterialDialog.ListCallback { _, _, which, _ ->
                            analytics.trackEvent("SET_APPLOCK_DISABLE", "hours" to hourOptions[which])
                            // Position 0 is the -1 entry, so it stores 0, a deadline that is
                            // always in the past.
                            if (which <= 0) {
                                context.prefs().edit().putLong(PreferenceKeys.APP_LOCK_DISABLED_UNTIL, 0L).also { editor ->
                                    if (AppLockSettings.shouldCommit()) {
                                        editor.commit()
                                    } else {
                                        editor.apply()
                                    }
                                }
                            } else {
                                // For example, choosing 3 hours adds 3 × 3,600,000 = 10,800,000 ms
                                // to the current time.
                                val millisToDelay = TimeUnit.HOURS.toMillis(1) * hourOptions[which]
                                val newTime = System.currentTimeMillis() + millisToDelay
                                context.prefs().edit().putLong(PreferenceKeys.APP_LOCK_DISABLED_UNTIL, newTime).also { editor ->
                                    if (AppLockSettings.shouldCommit()) {
                                        editor.commit()
                                    } else {
                                        editor.apply()
                                    }
                                }
                            }
                            // Runs after the write so the summary reads the new deadline.
                            updateSummary(context, preference)
                        })
                        .show()
            }
            true
        }
    }

    private fun updateSummary(context: Context, preference: Preference) {
        val deadline = context.prefs().getLongPref(PreferenceKeys.APP_LOCK_DISABLED_UNTIL)
        // A deadline equal to now still counts as disabled. Anything earlier, including 0, shows
        // locking as enabled.
        if (deadline < System.currentTimeMillis()) {
            preference.setSummary(R.string.settings_disable_locking_status_enabled)
        } else {
            val date = Date(deadline)
            // Short time style in the default locale, with no date, so only the time of day is
            // shown.
            val timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
            preference.summary = context.getString(R.string.settings_disable_locking_status_disabled, timeFormat.format(date))
        }
    }
}
