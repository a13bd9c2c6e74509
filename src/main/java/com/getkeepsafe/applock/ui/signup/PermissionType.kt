/*
 * Lists the two system permissions the signup flow walks the user through. Each constant carries
 * its analytics event names and the header, body and icon resources for its screen. Each constant
 * also implements the three abstract checks and the settings intent by delegating to
 * PermissionHelper. Callers work per constant through these methods, so adding a permission means
 * adding a constant with all six values and all three overrides.
 */
package com.getkeepsafe.applock.ui.signup

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.util2.PermissionHelper

/**
 * NewApi lint is suppressed for the whole enum, so lint does not flag API-level requirements of
 * the PermissionHelper calls made inside it.
 */
@SuppressLint("NewApi")
enum class PermissionType(
        val grantedViewEvent: String,
        val notGrantedViewEvent: String,
        val launchPermissionEvent: String,
        val headerResId: Int,
        val bodyResId: Int,
        val iconResId: Int) {

    USAGE_STATS("USAGE_PERMISSIONS_GRANTED",
            "VIEW_USAGE_PERMISSIONS_NEEDED",
            "LAUNCH_USAGE_PERMISSIONS_SYSTEM_ACTIVITY",
            R.string.activity_grant_permissions_header_usagestats,
            R.string.activity_grant_permissions_body_usagestats,
            R.drawable.badge_lock_64_dp) {
        override fun isGranted(context: Context) = PermissionHelper.isUsageStatsSupported(context)
        override fun canRequest(context: Context) = PermissionHelper.hasUsageStatsPermission(context)
        override fun createSettingsIntent(context: Context) = PermissionHelper.usageAccessSettingsIntent()
    },

    OVERLAY("OVERLAY_PERMISSIONS_GRANTED",
            "VIEW_OVERLAY_PERMISSIONS_NEEDED",
            "LAUNCH_OVERLAY_PERMISSIONS_SYSTEM_ACTIVITY",
            R.string.activity_grant_permissions_header_overlay,
            R.string.activity_grant_permissions_body_overlay,
            R.drawable.badge_edit_64_dp) {
        override fun isGranted(context: Context) = PermissionHelper.canDrawOverlays(context)
        override fun canRequest(context: Context) = PermissionHelper.isOverlayPermissionGranted(context)
        override fun createSettingsIntent(context: Context) = PermissionHelper.overlayPermissionIntent(context)
    };

     abstract fun isGranted(context: Context): Boolean
     abstract fun canRequest(context: Context): Boolean
     abstract fun createSettingsIntent(context: Context): Intent
}
