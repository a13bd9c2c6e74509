/*
 * Tests BillingStateImpl's inventory refresh, the owned case and BillingHelper.formatPrice. The
 * refresh helper builds a fresh state per call, subscribes before refreshing and idles the main
 * looper, so every update from one refresh is collected synchronously.
 */
package com.getkeepsafe.applock.billing

import android.app.Activity
import android.os.Looper
import com.getkeepsafe.cashier.iab.InAppBillingProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    /**
     * A plain resumed Activity is enough to build the state and the billing client.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun refresh(): Pair<BillingStateImpl, List<BillingState>> {
        val state = BillingStateImpl(activity)
        val updates = mutableListOf<BillingState>()
        state.observeUpdates().subscribe { updates += it }
        state.refreshInventory(BillingHelper.createBillingClient(activity))
        shadowOf(Looper.getMainLooper()).idle()
        return state to updates
    }

    @Test
    fun inventoryRefreshTakesTheStoreProductUnowned() {
        val (state, updates) = refresh()
        // A refresh emits exactly one update, and that update is the state object itself.
        assertEquals(listOf<BillingState>(state), updates)
        assertEquals(BillingHelper.noAdsProduct.b(), state.product.b())
        assertEquals(990000L, state.product.h())
        assertFalse(state.isAdsRemoved)
    }

    @Test
    fun ownedProductRemovesAds() {
        // Marks the product as owned before refresh builds its state, so the refreshed state must
        // report ads removed.
        com.getkeepsafe.cashier.iab.h_2.setOwned(activity, BillingHelper.noAdsProduct.b(), true)
        assertTrue(refresh().first.isAdsRemoved)
    }

    @Test
    fun formatPriceTruncatesInTheProductCurrency() {
        // The default locale is fixed so the currency format is the same on every machine.
        Locale.setDefault(Locale.US)
        assertEquals("$1.00", BillingHelper.formatPrice(BillingHelper.noAdsProduct))
        assertEquals("$0.99", BillingHelper.formatPrice(InAppBillingProduct.a("x", "", "USD", "x", "", false, 990000)))
        // 1999999 gives $1.99 rather than $2.00; this is where truncation differs from rounding.
        assertEquals("$1.99", BillingHelper.formatPrice(InAppBillingProduct.a("x", "", "USD", "x", "", false, 1999999)))
    }
}
