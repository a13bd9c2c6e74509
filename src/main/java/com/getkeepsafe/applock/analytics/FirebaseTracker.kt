package com.getkeepsafe.applock.analytics

import android.content.Context
import android.os.Bundle
import com.getkeepsafe.cashier.iab.e_2
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseTracker(private val client: FirebaseAnalytics) : AnalyticsCollector {
    override fun trackEvent(eventName: String, props: Map<String, Any?>?) {
        val bundle = Bundle()
        if (props != null) {
            for ((key, value) in props) {
                // Spaces in keys become underscores, and every value is sent as a string, so a
                // null value becomes "null".
                bundle.putString(key.replace(' ', '_'), value.toString())
            }
        }
        client.logEvent(eventName, bundle)
    }

    /**
     * Purchases are not forwarded to Firebase.
     */
    override fun trackPurchase(purchase: e_2) {}

    override fun setUserProperty(property: String, value: Any) {
        // The property name is cut to at most 24 characters
        val key = property.substring(0, minOf(property.length, 24))
        // Values of any type are sent as their toString() form.
        client.setUserProperty(key, value.toString())
    }

    companion object FACTORY {
        /**
         * Creates a new FirebaseTracker on every call. You must hold on to the instance
         * if you want to re-use it.
         */
        fun create(context: Context): FirebaseTracker {
            return FirebaseTracker(FirebaseAnalytics.getInstance(context))
        }
    }
}
