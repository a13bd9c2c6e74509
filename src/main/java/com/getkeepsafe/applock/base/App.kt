/*
 * Sets up the process-wide application object. onCreate stores the singleton, runs two empty hooks
 * and then builds the shared Globals once. The analytics hub starts with the Firebase and Answers
 * trackers. A task on the computation scheduler then assigns the ad cohort and, on sampled
 * devices, appends the Amplitude tracker to that same hub. Code elsewhere reaches these services
 * through requireGlobals, which only works after initGlobals has assigned globals.
 */
package com.getkeepsafe.applock.base

import android.app.Application

import com.getkeepsafe.applock.ads.NativeAdManager
import com.getkeepsafe.applock.analytics.AmplitudeTracker
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.analytics.AnswersTracker
import com.getkeepsafe.applock.analytics.FirebaseTracker
import com.getkeepsafe.applock.billing.BillingStateImpl
import com.getkeepsafe.applock.help.getPicasso
import com.getkeepsafe.applock.switchboard.AdExperiment
import com.getkeepsafe.applock.switchboard.Switchboard
import com.getkeepsafe.applock.util2.DeviceIdentity
import com.getkeepsafe.applock.util2.runOn
import com.getkeepsafe.core.data.manifest.account.Accounts
import com.github.ajalt.reprint.a.c_2
import java.util.concurrent.CopyOnWriteArrayList
import rx.schedulers.Schedulers
import timber.log.Timber

class App : Application() {
    companion object {
        /**
         * Assigned in onCreate; as a lateinit property, reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App

        /**
         * The !! throws NullPointerException if this is called before initGlobals has assigned
         * globals.
         */
        fun requireGlobals() = instance.globals!!
    }

    /**
     * Null until initGlobals runs; the private setter means only App can assign it.
     */
    var globals: Globals? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before the init steps, so anything reached through instance during them finds
        // this application.
        instance = this

        initComponents()
        initServices()
        initGlobals()

        c_2.a(this)
        Timber.i("App initialized")
    }

    private fun initGlobals() {
        // The guard means a repeated call keeps the existing Globals and does not schedule a
        // second background task.
        if (globals == null) {
            // A list safe to append to from the scheduled task while events iterate it, because
            // the Amplitude collector may be appended later.
            val analytics = AnalyticsHub(CopyOnWriteArrayList(listOf(
                    FirebaseTracker.FACTORY.create(this),
                    AnswersTracker.FACTORY.create(this)
                ))
            )

            // If the system property "switchboard.url" is set, that URL goes to the Switchboard
            // constructor; otherwise the no-argument constructor is used. AdExperiment receives
            // the same hub that analytics holds.
            globals = Globals(
                    analytics = analytics,
                    switchboard = System.getProperty("switchboard.url")?.let { Switchboard(it) } ?: Switchboard(),
                    picasso = getPicasso(this),
                    nativeAdCache = NativeAdManager(this),
                    billingProductCache = BillingStateImpl(this),
                    adsExperiment = AdExperiment(analytics),
                    accounts = Accounts(this))

            // The Amplitude collector is added later, on the computation scheduler, only if this device qualifies
            runOn(Schedulers.computation()) {
                // Cohort assignment runs before the Amplitude check. Any events sent through the
                // hub during this step therefore reach only the collectors present at that moment.
                globals?.let { it.adsExperiment.assignCohort(it.switchboard, this) }
                if (AmplitudeTracker.FACTORY.isSampledDevice(DeviceIdentity.getDeviceId(this))) {
                    // Appending to the CopyOnWriteArrayList leaves any iteration in progress on
                    // its old snapshot, so that pass does not see the new tracker.
                    globals?.analytics?.collectors?.add(
                        AmplitudeTracker.FACTORY.create(this)
                    )
                }
            }
        }
    }

    /**
     * onCreate calls this and initServices before initGlobals; both bodies are empty.
     */
    private fun initComponents() {
        // no-op
    }

    private fun initServices() {
        // no-op
    }
}
