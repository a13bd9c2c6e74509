// Stand-in for the Answers kit (not served): records the purchase events it is given in memory and
// writes them to logcat; nothing leaves the device.
package com.b.a.a

import android.util.Log
import a.a.a.a.c_2
import java.math.BigDecimal
import java.util.Currency

class a_2 internal constructor() {
    val purchases = mutableListOf<p>()

    /** Logs a purchase. */
    fun a(event: p) {
        purchases.add(event)
        Log.i("Answers", "purchase ${event.attributes}")
    }

    companion object {
        /** The kit started with Fabric's crash-reporting kit, or null before that. */
        @JvmStatic
        fun c() = c_2.kits.filterIsInstance<com.b.a.a_2>().firstOrNull()?.answers
    }
}

/** A purchase event: price, currency, item id, name and type, and success. */
class p {
    val attributes = linkedMapOf<String, Any>()

    /**
     * Kept as the BigDecimal given, whereas Answers' PurchaseEvent stores the item price as
     * micros.
     */
    fun a(itemPrice: BigDecimal) = apply { attributes["itemPrice"] = itemPrice }

    fun a(currency: Currency) = apply { attributes["currency"] = currency }

    fun a(itemId: String) = apply { attributes["itemId"] = itemId }

    fun b(itemName: String) = apply { attributes["itemName"] = itemName }

    fun c(itemType: String) = apply { attributes["itemType"] = itemType }

    fun a(success: Boolean) = apply { attributes["success"] = success }
}
