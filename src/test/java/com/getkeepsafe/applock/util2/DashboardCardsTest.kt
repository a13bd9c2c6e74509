/*
 * Tests when dashboard cards become available, using counters and flags kept in preferences. The
 * native-ad and remove-ads cards depend on the ad experiment cohort, the number of PIN-screen
 * openings and ownership of the remove-ads product. Text cards go away once answered, or after
 * being shown three times. Clearing the hints preference file restarts the opening count.
 */
package com.getkeepsafe.applock.util2

import android.os.Looper.getMainLooper
import android.view.ContextThemeWrapper
import android.widget.Button
import android.widget.FrameLayout
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.PreferenceFiles
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.switchboard.AdExperiment
import com.getkeepsafe.applock.util2.DashboardCards.FEEDBACK
import com.getkeepsafe.applock.util2.DashboardCards.LOCK_SETTINGS
import com.getkeepsafe.applock.util2.DashboardCards.NATIVE_AD
import com.getkeepsafe.applock.util2.DashboardCards.RATE_APP
import com.getkeepsafe.applock.util2.DashboardCards.REMOVE_ADS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardCardsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Views are inflated under the app theme so the card layouts' theme attributes resolve.
     */
    private val context = ContextThemeWrapper(app, R.style.AppTheme)

    /**
     * Each countPinOpen call records one opening of the PIN screen.
     */
    private fun openLockScreen(times: Int) = repeat(times) { DashboardCards.countPinOpen(app) }

    @Test
    fun nativeAdShowsToAdViewersEveryPinOpenPeriod() {
        openLockScreen(7)
        assertFalse(NATIVE_AD.isAvailable(app))
        // In the default cohort neither card is offered, even after seven openings.
        assertFalse(REMOVE_ADS.isAvailable(app))

        // Treatment A sees ads, after 7 openings.
        app.prefs().edit().putInt(PreferenceKeys.ADS_EXPERIMENT_COHORT, AdExperiment.COHORT_TREATMENT_A).commit()
        assertTrue(REMOVE_ADS.isAvailable(app))
        // Clears the openings already counted, so the ad period starts again from zero.
        app.prefs(PreferenceFiles.HINTS_FILE).edit().clear().commit()
        openLockScreen(6)
        assertFalse(NATIVE_AD.isAvailable(app))
        openLockScreen(1)
        // The seventh opening requests an ad, which becomes available only once the looper runs
        // the posted load.
        assertFalse(NATIVE_AD.isAvailable(app)) // no ad yet: one is requested
        shadowOf(getMainLooper()).idle()
        assertTrue(NATIVE_AD.isAvailable(app))

        val root = FrameLayout(context)
        NATIVE_AD.attach(context, root) { }
        // Attaching the ad adds exactly one child to the root.
        assertEquals(1, root.childCount)
        // The viewed ad starts the count again.
        assertFalse(NATIVE_AD.isAvailable(app))

        // Owning the product hides both ad cards, even after a full period of openings and a
        // drained looper.
        app.prefs().edit().putBoolean(PreferenceKeys.REMOVE_ADS_PRODUCT_OWNED, true).commit()
        openLockScreen(7)
        shadowOf(getMainLooper()).idle()
        assertFalse(NATIVE_AD.isAvailable(app))
        assertFalse(REMOVE_ADS.isAvailable(app))
    }

    @Test
    fun textCardsGoOnceAnsweredOrShownThreeTimes() {
        assertTrue(LOCK_SETTINGS.isAvailable(app))
        var dismissed = 0
        val root = FrameLayout(context)
        LOCK_SETTINGS.attach(context, root) { dismissed++ }
        root.findViewById<Button>(R.id.hint_action).performClick()
        assertEquals(1, dismissed)
        assertEquals(AppPackages.settingsPackage,
                shadowOf(app).nextStartedService.getStringExtra("com.getkeepsafe.applock.services.extra.APP"))
        // The action button calls the dismiss callback, starts the app's service with the settings
        // package in its APP extra, and removes the card.
        assertFalse(LOCK_SETTINGS.isAvailable(app))

        val rateRoot = FrameLayout(context)
        RATE_APP.attach(context, rateRoot) { dismissed++ }
        rateRoot.findViewById<Button>(R.id.hint_dismiss).performClick()
        assertEquals(2, dismissed)
        // Dismissing counts as an answer: the card goes away and no activity starts.
        assertFalse(RATE_APP.isAvailable(app))
        assertEquals(null, shadowOf(app).nextStartedActivity)

        repeat(3) {
            assertTrue(FEEDBACK.shouldShow(app))
            FEEDBACK.show(app)
        }
        // Each show counts one showing, so after three FEEDBACK is neither due nor available.
        assertFalse(FEEDBACK.shouldShow(app))
        assertFalse(FEEDBACK.isAvailable(app))
    }
}
