/*
 * Backs a settings entry that chooses how app locking is enforced: by notification only, by device
 * admin only, or by both. The current choice comes from the notification flag and the live device
 * admin state. It is shown as the summary and preselected in a single-choice dialog. Picking an
 * option writes the notification flag and removes or requests device admin, then updates the
 * summary. It also enables polling in the lock service and re-applies the notification preference,
 * so that row reflects the new flag.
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
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.util2.DeviceAdminManager

class DeviceAdminPreference : SettingsPreference(PreferenceKeys.DEVICE_ADMIN) {
    override fun apply(context: Context, analytics: AnalyticsHub, preference: Preference,
                           preferenceFragment: PreferenceFragment) {
        updateSummary(context, preference)

        preference.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
            MaterialDialog.Builder(context)
                    .title(R.string.settings_device_admin_title)
                    .content(R.string.settings_device_admin_dialog_body)
                    .items(*getOptionLabels(context))
                    .itemsCallbackSingleChoice(computeOptionIndex(context),
                            MaterialDialog.ListCallbackSingleChoice { _, _, which, _ ->
                                when (which) {
                                    // which is the position in getOptionLabels, so the order of
                                    // these branches must match that array.
                                    0 -> applyNotificationOnly(context, preference)
                                    1 -> applyAdminOnly(context, preference)
                                    2 -> applyBoth(context, preference)
                                }

                                AppLockService.enablePolling(context)
                                preferenceFragment.findPreference(PreferenceKeys.NOTIFICATION_ENABLED)?.let {
                                    NotificationPreference().apply(context, analytics, it, preferenceFragment)
                                }
                                true
                            }
                    ).show()

            true
        }
    }

    /**
     * Callers that just changed the setting pass the index directly. Device admin is granted later
     * on a system screen, so at that moment it would not yet read as active.
     */
    private fun updateSummary(context: Context, preference: Preference, index: Int = computeOptionIndex(context)) {
        preference.summary = getOptionLabels(context)[index]
    }

    // 0 = notification only, 1 = device admin only, 2 = both
    private fun computeOptionIndex(context: Context): Int {
        // A missing flag counts as enabled.
        val notificationsOn = context.prefs().getBoolean(PreferenceKeys.NOTIFICATION_ENABLED, true)
        val adminOn = DeviceAdminManager.isAdminActive(context)

        return when {
            // Admin off always maps to 0, even when the flag is false. Admin on with the flag
            // false gives 1, and admin on with the flag true gives 2.
            !adminOn -> 0
            adminOn && notificationsOn -> 2
            else -> 1
        }
    }

    private fun getOptionLabels(context: Context): Array<String> {
        return arrayOf(context.getString(R.string.settings_device_admin_option_notification),
                context.getString(R.string.settings_device_admin_option_admin),
                context.getString(R.string.settings_device_admin_option_both))
    }

    private fun applyNotificationOnly(context: Context, preference: Preference) {
        DeviceAdminManager.removeAdmin(context)
        context.prefs().edit().putBoolean(PreferenceKeys.NOTIFICATION_ENABLED, true).also { editor ->
            if (AppLockSettings.shouldCommit()) {
                editor.commit()
            } else {
                editor.apply()
            }
        }
        updateSummary(context, preference, 0)
    }

    private fun applyAdminOnly(context: Context, preference: Preference) {
        // This only opens the system request. The flag below is written whether or not the user
        // grants admin.
        requestAdminIfNeeded(context)
        context.prefs().edit().putBoolean(PreferenceKeys.NOTIFICATION_ENABLED, false).also { editor ->
            if (AppLockSettings.shouldCommit()) {
                editor.commit()
            } else {
                editor.apply()
            }
        }
        updateSummary(context, preference, 1)
    }

    private fun applyBoth(context: Context, preference: Preference) {
        requestAdminIfNeeded(context)
        context.prefs().edit().putBoolean(PreferenceKeys.NOTIFICATION_ENABLED, true).also { editor ->
            if (AppLockSettings.shouldCommit()) {
                editor.commit()
            } else {
                editor.apply()
            }
        }
        updateSummary(context, preference, 2)
    }

    private fun requestAdminIfNeeded(context: Context) {
        val adminActive = DeviceAdminManager.isAdminActive(context)
        if (!adminActive) {
            // Starting this intent does not wait for the user's answer.
            context.startActivity(DeviceAdminManager.createAddAdminIntent(context))
        }
    }
}
