// Stand-in for the Amplitude client (not served): records the events, user properties and revenue
// it is given in memory and writes them to logcat; nothing leaves the device.
package com.a.a

import android.content.Context
import android.util.Log
import org.json.JSONObject

/** The client. */
class a_2 {
    /** Events logged, oldest first: type and properties. */
    val events = mutableListOf<Pair<String, JSONObject?>>()
    val userProperties = JSONObject()
    val revenues = mutableListOf<h_2>()

    /** Initializes with the application and the API key. */
    fun a(context: Context, apiKey: String) {
        Log.i(TAG, "initialized for ${context.packageName} with key $apiKey")
    }

    /** Logs an event. */
    fun a(eventType: String, properties: JSONObject?) {
        // Kept even before a(context, apiKey) is called, whereas Amplitude drops events logged
        // before initialize.
        events.add(eventType to properties)
        Log.i(TAG, "event $eventType $properties")
    }

    /** Sets user properties: each key of the object. */
    fun a(properties: JSONObject) {
        for (key in properties.keys()) {
            userProperties.put(key, properties.get(key))
        }
        Log.i(TAG, "user properties $properties")
    }

    /** Logs revenue. */
    fun a(revenue: h_2) {
        // Revenue is kept with no price check, whereas Amplitude's logRevenueV2 ignores a Revenue
        // whose price was never set.
        revenues.add(revenue)
        Log.i(TAG, "revenue $revenue")
    }

    private companion object {
        const val TAG = "Amplitude"
    }
}

/** Revenue: product id, price, receipt and its signature. */
class h_2 {
    var productId: String? = null
        private set
    var price = 0.0
        private set
    var receipt: String? = null
        private set
    var receiptSignature: String? = null
        private set

    fun a(productId: String) = apply { this.productId = productId }

    fun a(price: Double) = apply { this.price = price }

    fun a(receipt: String, receiptSignature: String) = apply {
        this.receipt = receipt
        this.receiptSignature = receiptSignature
    }

    override fun toString() = "productId=$productId price=$price receipt=$receipt"
}
