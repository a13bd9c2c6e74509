/*
 * Holds the built-in no-ads product and converts its micro-unit prices to currency values and
 * display strings. BillingStateImpl uses that product as its default and as the match key when it
 * reads inventory. Prices are Long micros, where 1,000,000 micros make one unit of currency.
 */
package com.getkeepsafe.applock.billing

import android.app.Activity

import com.getkeepsafe.applock.util.divideDecimal
import com.getkeepsafe.cashier.Cashier
import com.getkeepsafe.cashier.iab.b_2
import com.getkeepsafe.cashier.iab.InAppBillingProduct
import com.getkeepsafe.cashier.iab.g_2
import com.getkeepsafe.cashier.iab.h_2
import com.getkeepsafe.cashier.j

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency

/**
 * Helper functions to deal with the lower-level helpers for the Google Play Billing API.
 */
object BillingHelper {
    /**
     * One currency unit equals 1,000,000 micros.
     */
    private const val MICROS_IN_CURRENCY = 1000000L

    /**
     * Priced at 1 * 1,000,000 = 1,000,000 micros, which agrees with the "$1.00" label.
     * BillingStateImpl matches inventory items and purchases against the value its b() returns.
     */
    val noAdsProduct: j =
        InAppBillingProduct.a("no_ads_1.00",
            "$1.00",
            "USD",
            "Remove ads",
            "Enjoy App Lock without Ads",
            false,
            1 * MICROS_IN_CURRENCY
        )

    /**
     * Builds a [Cashier] for the given activity.
     */
    fun createBillingClient(activity: Activity): Cashier {
        val billing = g_2() as b_2

        return Cashier.Builder(activity)
            .a(h_2(billing))
            .a()
    }

    fun formatPrice(product: j): String {
        // The format uses the default locale. Setting the currency afterwards switches the symbol
        // and fraction digits to that currency. Currency.getInstance throws
        // IllegalArgumentException for an unknown code.
        val format = NumberFormat.getCurrencyInstance()
        format.currency = Currency.getInstance(product.d())
        // DOWN truncates rather than rounds: 1,999,999 micros becomes 1.999999, which displays as
        // $1.99 in USD, not $2.00.
        format.roundingMode = RoundingMode.DOWN
        return format.format(microsToPrice(product.h()).toDouble())
    }

    fun microsToPrice(micros: Long): BigDecimal {
        // Dividing by 1,000,000 turns the default product's 1,000,000 micros into one unit.
        return micros.divideDecimal(MICROS_IN_CURRENCY)
    }
}
