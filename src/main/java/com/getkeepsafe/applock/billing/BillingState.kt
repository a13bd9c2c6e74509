package com.getkeepsafe.applock.billing

import com.getkeepsafe.cashier.Cashier
import com.getkeepsafe.cashier.j

import g.d_2

/**
 * A global cache that lives at the [App] level that helps us manage the current billing cache.
 */
interface BillingState {
    val isAdsRemoved: Boolean
    val product: j

    /**
     * Emits the state object itself after each inventory refresh that finds the product.
     */
    fun observeUpdates(): d_2<BillingState>
    fun refreshInventory(cashier: Cashier)
}
