// Stand-in for the billing library's in-app store (not served): it answers unpaid. Every requested
// sku is listed at one local price and none is owned; a purchase fails as unavailable (code 0).
// Only a test's own call, h_2.setOwned, makes a sku owned on this device.
package com.getkeepsafe.cashier.iab

import android.content.Context
import com.getkeepsafe.cashier.g_2 as Inventory
import com.getkeepsafe.cashier.j
import com.getkeepsafe.cashier.k
import com.getkeepsafe.cashier.l
import com.getkeepsafe.cashier.m

/** The device's billing service. */
interface b_2

/** The billing service of this device, which has no store app. */
class g_2 : b_2

/** The store, over the device's billing service. */
class h_2(service: b_2) : m() {
    override fun id() = ID

    override fun inventory(context: Context, skus: List<String>): Inventory {
        val owned = owned(context)
        return Inventory(skus.filter { it in owned }.map { InAppBillingPurchase(product(it)) }, skus.map { product(it) })
    }

    override fun purchase(context: Context, product: j, listener: l) {
        // Codes from the store's side: 7 item already owned, 3 billing unavailable.
        if (product.b() in owned(context)) {
            listener.a(product, a_2(3, 7))
        } else {
            listener.a(product, a_2(0, 3))
        }
    }

    companion object {
        const val ID = "iab"
        private const val PRICE_MICROS = 990000L

        private fun owned(context: Context) =
            context.getSharedPreferences("iab-store", Context.MODE_PRIVATE).getStringSet("owned", emptySet())!!

        private fun product(sku: String) = InAppBillingProduct.a(sku, "$0.99", "USD", sku, "", false, PRICE_MICROS)

        /** For tests only: makes the sku owned, or not, on this device. */
        @JvmStatic
        fun setOwned(context: Context, sku: String, owned: Boolean) {
            val skus = if (owned) owned(context) + sku else owned(context) - sku
            context.getSharedPreferences("iab-store", Context.MODE_PRIVATE).edit().putStringSet("owned", skus).commit()
        }
    }
}

class InAppBillingProduct private constructor(
    private val sku: String,
    private val currency: String,
    private val name: String,
    private val subscription: Boolean,
    private val micros: Long
) : j {
    override fun a() = h_2.ID
    override fun b() = sku
    override fun d() = currency
    override fun e() = name
    override fun g() = subscription
    override fun h() = micros

    companion object {
        /** sku, price text, currency, name, description, subscription, price in micros. */
        fun a(sku: String, price: String, currency: String, name: String, description: String,
              subscription: Boolean, micros: Long) = InAppBillingProduct(sku, currency, name, subscription, micros)
    }
}

typealias e_2 = InAppBillingPurchase

/** A purchase: a() product, b() order id, j() receipt, f() receipt signature (none in this store). */
class InAppBillingPurchase(private val product: j) : k {
    override fun a() = product
    fun b() = "local-" + product.b()
    fun j() = """{"orderId":"${b()}","productId":"${product.b()}"}"""
    fun f() = ""
}
