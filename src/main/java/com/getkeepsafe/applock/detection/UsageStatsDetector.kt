/*
 * Reads usage events from the last five seconds. It returns the final event's package only when
 * that event moved an app to the foreground, and null otherwise. It reports itself as available
 * and passes the event count to LaunchTimer.
 */
package com.getkeepsafe.applock.detection

import android.annotation.TargetApi
import android.app.usage.UsageEvents
import android.content.Context
import android.os.Build
import com.getkeepsafe.applock.util.usageStatsManager
import com.getkeepsafe.applock.util2.LaunchTimer
import java.util.concurrent.TimeUnit

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
class UsageStatsDetector(private val context: Context) : ForegroundDetector {
    override val available: Boolean = true

    private val usageStatsManager = context.usageStatsManager

    override fun getForegroundPackage(): String? {
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(
            now - QUERY_WINDOW_MILLIS,
            now
        )
        LaunchTimer.markEventsRequestEnd()

        val event = UsageEvents.Event()

        // Only the last event of the window is kept
        var i = 0
        while (events.hasNextEvent()) {
            // The same Event object is overwritten each time. After the loop it holds the last
            // event and i holds the total count.
            events.getNextEvent(event)
            i++
        }

        // If the last event is anything else, such as a move to background, null is returned and
        // the count is not recorded.
        return if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
            LaunchTimer.setUsageEventsCount(i)
            event.packageName
        } else null
    }

    companion object {
        private val QUERY_WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(5)
    }
}
