/*
 * Forwards analytics events, purchases and user properties to an injected client, turning property
 * maps into JSON first. The companion builds that client from the application context and decides
 * which devices are sampled.
 */
package com.getkeepsafe.applock.analytics

import android.content.Context
import com.a.a.h_2
import com.getkeepsafe.cashier.iab.e_2
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import timber.log.Timber

class AmplitudeTracker internal constructor(private val client: com.a.a.a_2) : AnalyticsCollector {
    override fun trackPurchase(purchase: e_2) {
        client.a(h_2().a(purchase.a().b())
                .a(purchase.a().h() / 1000000.0)
                .a(purchase.j(), purchase.f()))
    }

    override fun trackEvent(eventName: String, props: Map<String, Any?>?) {
        // Stays null when props are null or empty or fail to convert, so the event is still sent,
        // just without properties.
        var propsJson: JSONObject? = null
        if (props != null && !props.isEmpty()) {
            try {
                propsJson = JSONObject(props)
            } catch (e: RuntimeException) {
                Timber.e(e, "Could not convert properties to JSON: props=%s", props)
            }
        }

        client.a(eventName, propsJson)
    }

    override fun setUserProperty(property: String, value: Any) {
        val json = JSONObject()
        try {
            json.put(property, value)
            client.a(json)
        } catch (e: JSONException) {
            Timber.e(e, "Could not convert the user property to json: prop=%s, value=%s", property, value)
        }
    }

    companion object FACTORY {
        @JvmField
        val sampleModulus: Long = 10

        /**
         * Returns an instance of AmplitudeTracker.
         */
        fun create(context: Context): AmplitudeTracker {
            val client = com.a.a.a_2()
            client.a(context.applicationContext, "YOUR_AMPLITUDE_API_KEY")

            return AmplitudeTracker(client)
        }

        /**
         * Returns true for about one in [sampleModulus] device ids.
         */
        fun isSampledDevice(deviceID: String): Boolean {
            return try {
                // Uses the low 64 bits of a parsed UUID; Kotlin's remainder keeps the sign, so
                // only exact multiples pass, e.g. -20 gives 0 (sampled) and -23 gives -3 (not
                // sampled).
                UUID.fromString(deviceID).leastSignificantBits % sampleModulus == 0L
            } catch (e: IllegalArgumentException) {
                // Any id that is not a UUID falls back to its string hash under the same test.
                deviceID.hashCode() % sampleModulus == 0L
            }

        }
    }
}
