/*
 * Checks that starting the app under Robolectric sets App.instance and builds the globals with the
 * expected collectors and caches.
 */
package com.getkeepsafe.applock.base

import com.getkeepsafe.applock.ads.NativeAdManager
import com.getkeepsafe.applock.analytics.AnswersTracker
import com.getkeepsafe.applock.analytics.FirebaseTracker
import com.getkeepsafe.applock.billing.BillingStateImpl
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startingTheAppBuildsItsGlobals() {
        // Robolectric creates the manifest's Application before the test body, so App.instance
        // must already point at it.
        assertSame(RuntimeEnvironment.getApplication(), App.instance)
        val globals = App.requireGlobals()
        assertTrue(globals.analytics.collectors.any { it is FirebaseTracker })
        assertTrue(globals.analytics.collectors.any { it is AnswersTracker })
        assertTrue(globals.nativeAdCache is NativeAdManager)
        assertTrue(globals.billingProductCache is BillingStateImpl)
        // A second requireGlobals returns the same analytics object, so the globals are built once
        // rather than on every call.
        assertSame(globals.analytics, App.requireGlobals().analytics)
    }
}
