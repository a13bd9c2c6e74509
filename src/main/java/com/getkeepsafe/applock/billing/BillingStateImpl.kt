/*
 * Keeps the product's current details in memory and its owned flag in shared preferences.
 * refreshInventory queries the Cashier for the product. The success callback replaces product,
 * persists ownership, sets an analytics user property and then passes this instance to the relay.
 * isAdsRemoved reads preferences on every access, so it reflects the last persisted value. The
 * callback calls App.requireGlobals, so App's globals must already be set when a query succeeds.
 */
package com.getkeepsafe.applock.billing

import android.content.Context

import com.c.a.c_2
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.cashier.Cashier
import com.getkeepsafe.cashier.g_2
import com.getkeepsafe.cashier.j
import com.getkeepsafe.cashier.m

import g.d_2
import h.a.a_2

class BillingStateImpl(private val context: Context) : BillingState {
    /**
     * observeUpdates returns this object. The inventory callback passes it this same instance
     * after a matching product is found.
     */
    private val updatesRelay: c_2<BillingState> = c_2.a()

    /**
     * Holds the built-in default until an inventory refresh finds a matching product; only that
     * callback replaces it.
     */
    override var product: j = BillingHelper.noAdsProduct
        get
        private set

    override val isAdsRemoved: Boolean
        get() {
            return context.prefs().getBooleanPref(PreferenceKeys.REMOVE_ADS_PRODUCT_OWNED)
        }

    private fun persistAdsRemoved(adsRemoved: Boolean) {
        val editor = context.prefs().edit()
        editor.putBoolean(PreferenceKeys.REMOVE_ADS_PRODUCT_OWNED, adsRemoved)
        // commit writes to disk synchronously, while apply updates memory at once and writes to
        // disk in the background.
        if (AppLockSettings.shouldCommit()) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    override fun observeUpdates(): d_2<BillingState> {
        return updatesRelay
    }

    override fun refreshInventory(cashier: Cashier) {
        try {
            cashier.a(mutableListOf(product.b()), null, object : com.getkeepsafe.cashier.h_2 {
                override fun a(inventory: g_2) {
                    try {
                        // Matching uses the built-in product's b() value. This stays consistent
                        // because product is only ever replaced by an item with that same value.
                        val product = inventory.b()
                            .firstOrNull { it.b() == BillingHelper.noAdsProduct.b() }
                        if (product != null) {
                            this@BillingStateImpl.product = product

                            val purchase = inventory.a()
                                .firstOrNull { it.a().b() == BillingHelper.noAdsProduct.b() }
                            // With no matching purchase this stores false, so ownership is cleared
                            // once inventory stops listing it.
                            persistAdsRemoved(purchase != null)

                            // Throws if globals is unset; the NoSuchFieldException catch below
                            // does not stop that.
                            App.requireGlobals().also {
                                // Reads back the value just persisted; even with apply, the
                                // in-memory preferences already hold it.
                                it.analytics.setUserProperty("no_ads_product_owned", isAdsRemoved)
                            }

                            // Emitted only when the product is found; otherwise nothing is written
                            // and no update is sent.
                            updatesRelay.a(this@BillingStateImpl)
                        }
                    } catch (err: NoSuchFieldException) {
                        if (a_2.a() > 0) a_2.c(err, "Could not find updated product.")
                    }

                }

                override fun a(error: m.a_2) {
                    // Failure only logs; product and the stored flag stay as they were.
                    if (a_2.a() > 0) a_2.b("Unable to query skus from " + cashier.a() + ", " + error.a + ", " + error.b)
                }
            })
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the query call is logged and swallowed, leaving
            // state unchanged.
            if (a_2.a() > 0) a_2.c(e, "Cannot update inventory")
        }

    }
}
