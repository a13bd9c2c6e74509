/*
 * Tests AnalyticsHub with a Firebase and an Amplitude collector side by side, comparing how each
 * records the same events and user properties. It also tests AmplitudeTracker's per-device
 * sampling rule.
 */
package com.getkeepsafe.applock.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
    private val amplitude = com.a.a.a_2()
    /**
     * One hub feeds both collectors, so each assertion compares their records of the same calls.
     */
    private val hub = AnalyticsHub(mutableListOf(FirebaseTracker(firebase), AmplitudeTracker(amplitude)))

    @Test
    fun hubSendsEachEventToEveryCollectorWithNullForNoProperties() {
        hub.trackEvent("PLAIN")
        hub.trackEvent("WITH", "a key" to 1, "none" to null)

        assertEquals(listOf("PLAIN", "WITH"), amplitude.events.map { it.first })
        // An event with no properties reaches Amplitude with null, not an empty map.
        assertNull(amplitude.events[0].second)
        // Amplitude keeps the key with its space and the Int value.
        assertEquals(1, amplitude.events[1].second!!.get("a key"))
        val (name, bundle) = firebase.events.last()
        assertEquals("WITH", name)
        // Firebase gets the key with the space turned into an underscore, and the value as the
        // string "1".
        assertEquals("1", bundle!!.getString("a_key"))
        // A null property value arrives at Firebase as the string "null".
        assertEquals("null", bundle.getString("none"))
    }

    @Test
    fun firebaseUserPropertyNamesAreCutTo24Characters() {
        hub.setUserProperty("a_user_property_longer_than_24", 7)
        // "a_user_property_longer_t" is the first 24 characters. Amplitude keeps the full name and
        // the Int value.
        assertEquals("7", firebase.userProperties["a_user_property_longer_t"])
        assertEquals(7, amplitude.userProperties.get("a_user_property_longer_than_24"))
    }

    @Test
    fun amplitudeSamplesOneInTenDevices() {
        // These ids differ only in the low half of the UUID: 20 and -20 are sampled, 21 is not.
        assertTrue(AmplitudeTracker.isSampledDevice(UUID(1, 20).toString()))
        assertTrue(AmplitudeTracker.isSampledDevice(UUID(1, -20).toString()))
        assertFalse(AmplitudeTracker.isSampledDevice(UUID(1, 21).toString()))
        // Not a UUID: the string's hash code decides ("" hashes to 0, "a" to 97).
        assertTrue(AmplitudeTracker.isSampledDevice(""))
        assertFalse(AmplitudeTracker.isSampledDevice("a"))
    }
}
