package com.getkeepsafe.applock.analytics

import com.getkeepsafe.cashier.iab.e_2

/**
 * Collects analytics and user data for backends like Amplitude and Firebase.
 */
interface AnalyticsCollector {
    /**
     * props is null when an event carries no properties.
     */
    fun trackEvent(eventName: String, props: Map<String, Any?>?)
    fun trackPurchase(purchase: e_2)
    fun setUserProperty(type: String, value: Any)
}
