/*
 * Drives PurchaseActivity through Robolectric with the billing layer answering in process. The
 * screen shows the store price, starts the unlock service on resume, reports a refused purchase to
 * analytics and on screen, and switches to a success state when the product is already owned.
 * Results are read through the global billingProductCache and the recorded analytics events.
 */
package com.getkeepsafe.applock.ui.billing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.cashier.iab.h_2
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs create, start and resume. Idling the main looper then runs work posted by the
     * store's answers, such as the price update.
     */
    private fun launch(): PurchaseActivity {
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java,
                PurchaseActivity.createIntent(app)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun PurchaseActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Collects the text of every TextView under view, depth first; Buttons count too, since they
     * extend TextView. Used where the error message's view id is not known.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsTheStorePriceAndUnlocksOnResume() {
        val activity = launch()

        // The store lists the product at 0.99 USD, in place of the $1.00 shown before it answers.
        assertEquals("$0.99", activity.text(R.id.purchase_button))
        assertEquals(990000L, App.requireGlobals().billingProductCache.product.h())
        assertEquals("com.getkeepsafe.applock.services.action.UNLOCK", shadowOf(activity).nextStartedService.action)

        activity.findViewById<View>(R.id.close_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedPurchaseIsTrackedAndReported() {
        val activity = launch()
        // The purchase is refused, and idling delivers that result before the checks.
        activity.findViewById<Button>(R.id.purchase_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val events = FirebaseAnalytics.getInstance(app).events
        // single() also proves the failure was logged exactly once. Its bundle carries the error
        // code as a string.
        val failed = events.single { it.first == "PURCHASE_FAILED" }.second!!
        assertEquals("0", failed.getString("error_code"))
        assertTrue(events.any { it.first == "PURCHASE_CLICK" })
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.activity_purchase_error_purchase_failed)))

        // A refused purchase leaves ads in place and the header unchanged.
        assertFalse(App.requireGlobals().billingProductCache.isAdsRemoved)
        assertEquals(activity.getString(R.string.activity_purchase_header), activity.text(R.id.header_text))
    }

    @Test
    fun ownedProductShowsSuccess() {
        h_2.setOwned(app, "no_ads_1.00", true)
        val activity = launch()

        // The product is owned before launch, so the cache reports ads removed and the header
        // shows success. The purchase button becomes a close button that finishes the activity.
        assertTrue(App.requireGlobals().billingProductCache.isAdsRemoved)
        assertEquals(activity.getString(R.string.activity_purchase_header_success), activity.text(R.id.header_text))
        assertEquals(activity.getString(R.string.action_close), activity.text(R.id.purchase_button))

        activity.findViewById<View>(R.id.purchase_button).performClick()
        assertTrue(activity.isFinishing)
    }
}
