/*
 * Walks one NativeAdManager through a request, the load, a repeated request and consumption,
 * counting getAdLoaded emissions along the way.
 */
package com.getkeepsafe.applock.ads

import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAdManagerTest {
    @Test
    fun requestedAdIsReadyUntilConsumed() {
        val app = RuntimeEnvironment.getApplication()
        val manager = NativeAdManager(app)
        var loaded = 0
        // The count lets the later check prove that the second request loaded nothing.
        manager.getAdLoaded().subscribe { loaded++ }
        assertFalse(manager.isAdReady())

        manager.requestAd()
        // Idling the main looper runs the load work posted by requestAd before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.isAdReady())
        assertEquals(1, loaded)
        // The load is also logged as an analytics event.
        assertEquals("NATIVE_AD_LOADED", FirebaseAnalytics.getInstance(app).events.last().first)

        // No new request while an ad waits.
        manager.requestAd()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, loaded)

        assertNotNull(manager.consumeAd())
        // The ad is handed out once; the second call finds none and isAdReady turns false.
        assertNull(manager.consumeAd())
        assertFalse(manager.isAdReady())
    }
}
