/*
 * Answers whether the app has usage-stats access and the draw-over-apps permission, and builds the
 * settings intents that ask for them. Each check reports granted when the running Android version
 * cannot make that check.
 */
package com.getkeepsafe.applock.util2

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import com.getkeepsafe.applock.util.activityManager
import com.getkeepsafe.applock.util.appOpsManager

@Suppress("unused", "MemberVisibilityCanBePrivate")
object PermissionHelper {

    fun hasManyAppProcesses(context: Context): Boolean {
        val runningProcesses = context.activityManager.runningAppProcesses
        // A null process list counts as not many; 4 processes give true, 3 give false.
        return runningProcesses?.size?.let{
            it > 3
        } ?: false
    }

    fun isUsageStatsSupported(context: Context): Boolean {
        // API 22 and above always qualify; API 21 qualifies only when hasManyAppProcesses is
        // false; older versions never do.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !hasManyAppProcesses(context)
    }

    @SuppressLint("NewApi")
    fun hasUsageStatsPermission(context: Context): Boolean {
        // Unsupported devices count as granted; otherwise the app-op mode for this uid and package
        // must equal PackageManager.PERMISSION_GRANTED.
        return !isUsageStatsSupported(context) || context.appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun usageAccessSettingsIntent(): Intent {
        return Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    }

    // True when the overlay permission check can be made (API 23+ and callable), whatever its result
    fun canDrawOverlays(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Settings.canDrawOverlays(context)
                return true
            } catch (e: Throwable) {
            }
        }
        return false
    }

    @SuppressLint("NewApi")
    fun isOverlayPermissionGranted(context: Context): Boolean {
        // Granted when the check is unavailable or Settings.canDrawOverlays says yes; an exception
        // from the check reports false.
        return try {
            (!canDrawOverlays(context) || Settings.canDrawOverlays(context))
        } catch (e: Exception) {
            false
        }
    }

    @TargetApi(23)
    fun overlayPermissionIntent(context: Context): Intent {
        // The package URI points the settings screen at this app's own entry.
        return Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.packageName))
    }
}
