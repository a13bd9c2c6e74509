// Stand-in for the billing library (not served): a billing client that hands every call to its
// store (com.getkeepsafe.cashier.iab.h_2), which answers unpaid.
package com.getkeepsafe.cashier

import android.app.Activity
import android.content.Context
import android.content.Intent

/** A product: a() store id, b() sku, d() currency code, e() name, g() subscription, h() price in micros. */
interface j {
    fun a(): String
    fun b(): String
    fun d(): String
    fun e(): String
    fun g(): Boolean
    fun h(): Long
}

/** A purchase: a() is the product bought. */
interface k {
    fun a(): j
}

/** Hears how a purchase ended. */
interface l {
    fun a(purchase: k)
    fun a(product: j, error: m.a_2)
}

/** Hears the answer to an inventory query. */
interface h_2 {
    fun a(inventory: g_2)
    fun a(error: m.a_2)
}

/** A store's inventory: a() the purchases owned, b() the products listed. */
class g_2(private val purchases: List<k>, private val products: List<j>) {
    fun a() = purchases
    fun b() = products
}

/** A store. */
abstract class m {
    /** An error: a the code (0 unavailable, 1 cancelled, 2 failed, 3 already owned), b the store's own code. */
    class a_2(@JvmField val a: Int, @JvmField val b: Int)

    internal abstract fun id(): String
    internal abstract fun inventory(context: Context, skus: List<String>): g_2
    internal abstract fun purchase(context: Context, product: j, listener: l)
}

class Cashier private constructor(activity: Activity, private val store: m) {
    private val context = activity.applicationContext

    class Builder(private val activity: Activity) {
        private var store: m? = null

        fun a(store: m) = apply { this.store = store }

        fun a() = Cashier(activity, store!!)
    }

    /** The store's id. */
    fun a() = store.id()

    fun a(itemSkus: List<String>, subscriptionSkus: List<String>?, listener: h_2) {
        listener.a(store.inventory(context, itemSkus + subscriptionSkus.orEmpty()))
    }

    fun a(activity: Activity, product: j, listener: l) {
        store.purchase(context, product, listener)
    }

    /** No store screen is ever started, so no activity result belongs to the client. */
    fun a(requestCode: Int, resultCode: Int, data: Intent?) = false

    /** Nothing is held open, so there is nothing to release. */
    fun b() {}
}
