/*
 * Tests the install-referrer receiver by broadcasting the install intent to the app, with or
 * without a referrer extra, and checking what reaches Firebase.
 */
package com.getkeepsafe.applock.receivers

import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class InstallReferrerReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val firebase = FirebaseAnalytics.getInstance(app)

    private fun broadcast(referrer: String?) {
        // Setting the package makes the broadcast reach this app's receiver.
        val intent = Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
        referrer?.let { intent.putExtra("referrer", it) }
        app.sendBroadcast(intent)
        // The receiver runs on the main looper, so the looper is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun referrerIsStoredAndTheInstallTracked() {
        broadcast("utm_source=test")
        assertEquals("utm_source=test", firebase.userProperties["referrer"])
        assertEquals("APP_INSTALL", firebase.events.last().first)
        assertEquals("utm_source=test", firebase.events.last().second!!.getString("referrer"))
    }

    @Test
    fun installWithoutReferrerIsStillTracked() {
        broadcast(null)
        // Without a referrer no user property is set, yet the install event is still logged, with
        // the string "null".
        assertFalse(firebase.userProperties.containsKey("referrer"))
        assertEquals("null", firebase.events.last().second!!.getString("referrer"))
    }
}
