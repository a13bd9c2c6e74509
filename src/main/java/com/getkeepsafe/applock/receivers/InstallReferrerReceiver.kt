/*
 * Records where the app was installed from when an install referrer broadcast arrives, saving it
 * as a user property and sending it with an install event.
 */
package com.getkeepsafe.applock.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.base.App

/**
 * Receiver for install referrer broadcasts.
 */
class InstallReferrerReceiver : BroadcastReceiver() {

    /* Analytics */
    lateinit var analytics: AnalyticsHub

    override fun onReceive(context: Context, intent: Intent) {
        this.analytics = App.requireGlobals().analytics

        val referrer = intent.extras?.getString("referrer")
        if (referrer != null) {
            analytics.setUserProperty("referrer", referrer)
        }

        // The install event is sent even when no referrer extra exists, in which case the referrer
        // value passed is null.
        analytics.trackEvent("APP_INSTALL",
                "referrer" to referrer)
    }
}
