/*
 * Finds the foreground package by scanning running app processes. It keeps those marked foreground
 * for their own sake rather than because another process uses a provider or service in them. It
 * then resolves each one's first package through the package manager. It reports itself as not
 * available.
 */
package com.getkeepsafe.applock.detection

import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.getkeepsafe.applock.util.activityManager

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class RunningProcessDetector(context: Context) : ForegroundDetector {
    override val available: Boolean = false

    private val activityManager = context.activityManager
    private val packageManager = context.packageManager

    override fun getForegroundPackage(): String? {
        // A null process list gives null.
        val runningAppProcesses = activityManager.runningAppProcesses ?: return null

        return runningAppProcesses
                .filter(::isForegroundProcess)
                .map(::packageNameOf)
                .firstOrNull { !it.isNullOrBlank() }
    }

    private fun packageNameOf(info: ActivityManager.RunningAppProcessInfo): String? {
        return try {
            // Only the process's first listed package is checked. An unknown name throws
            // NameNotFoundException and gives null.
            packageManager.getPackageInfo(info.pkgList[0], 0)?.packageName
        } catch (e: PackageManager.NameNotFoundException) { null }
    }

    private fun isForegroundProcess(info: ActivityManager.RunningAppProcessInfo): Boolean {
        if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return false
        }

        @Suppress("DEPRECATION")
        if (info.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE) {
            return false
        }

        @Suppress("DEPRECATION")
        if (info.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE) {
            return false
        }

        return true
    }
}
