/*
 * Tracks whether the screen is on or off and reacts to each change. When the screen turns off, it
 * stores the time, stops the lock service's polling and shows the overlay; when the screen turns
 * on, it restarts polling. AppLockService creates and registers this receiver and reads screenOn
 * before it starts polling.
 */
package com.getkeepsafe.applock.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.services.AppLockOverlayService
import com.getkeepsafe.applock.services.AppLockService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Responsible for receiving screen on/off intents
 */
class ScreenStateReceiver : BroadcastReceiver() {
    /**
     * Starts as true because the receiver is created while the service is running with the screen
     * on. Broadcasts write this value and the service's polling start reads it.
     */
    val screenOn = AtomicBoolean(true)

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            screenOn.set(false)

            context.prefs().edit().apply {
                putLong(PreferenceKeys.LAST_SCREEN_OFF_TIME, System.currentTimeMillis())
                // Whether the timestamp is written at once with commit() or in the background with
                // apply() depends on AppLockSettings.shouldCommit().
                if (AppLockSettings.shouldCommit()) commit() else apply()
            }

            // Polling stops before the overlay is shown, so no lock check runs while the screen is
            // off.
            AppLockService.disablePolling(context)
            AppLockOverlayService.showOverlay(context)
        } else if (intent.action == Intent.ACTION_SCREEN_ON) {
            screenOn.set(true)
            AppLockService.enablePolling(context)
        }
    }
}
