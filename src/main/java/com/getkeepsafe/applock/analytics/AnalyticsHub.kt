/*
 * Fans each event, purchase and user property out to every registered collector in list order,
 * logging it once at verbose level first.
 */
package com.getkeepsafe.applock.analytics

import com.getkeepsafe.cashier.iab.e_2
import timber.log.Timber

open class AnalyticsHub(val collectors: MutableList<AnalyticsCollector>) {
    open fun trackEvent(event: String, vararg props: Pair<String, Any?>) {
        // No pairs become a null map rather than an empty one; with duplicate keys the last pair
        // wins.
        trackEvent(event, if (props.isEmpty()) null else mapOf(*props))
    }

    open fun trackEvent(event: String, props: Map<String, *>?) {
        if (props == null) {
            Timber.v(event)
        } else {
            Timber.v("%s: %s", event, props)
        }

        // A collector that throws ends the loop, so collectors after it miss the event.
        for (collector in collectors) {
            collector.trackEvent(event, props)
        }
    }

    open fun trackPurchase(purchase: e_2) {
        Timber.v("track purchase: sku=%s", purchase.a().b())

        for (collector in collectors) {
            collector.trackPurchase(purchase)
        }
    }

    open fun setUserProperty(key: String, value: Any) {
        Timber.v("add user property: key=%s value=%s", key, value)

        for (collector in collectors) {
            collector.setUserProperty(key, value)
        }
    }
}
