/*
 * Returns the package of the top activity in the most recent running task. It reports itself as
 * not available, so LockDecider does not treat this app on top as self.
 */
package com.getkeepsafe.applock.detection

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import com.getkeepsafe.applock.util.activityManager

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class ActivityManagerDetector(context: Context) : ForegroundDetector {
    private val activityManager = context.activityManager
    override val available: Boolean = false

    @Suppress("DEPRECATION")
    override fun getForegroundPackage(): String? {
        // Only one task is requested; a null or empty list gives null.
        val runningTasks = activityManager.getRunningTasks(1)
        return if (runningTasks != null && runningTasks.isNotEmpty()) {
            runningTasks[0]?.topActivity?.packageName
        } else null
    }
}
