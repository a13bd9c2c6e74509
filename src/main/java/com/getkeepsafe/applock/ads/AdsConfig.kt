/*
 * Decides whether ads are shown and how long the pin open period is, from the ad experiment and
 * the billing state; both default to the app globals but can be passed in.
 */
package com.getkeepsafe.applock.ads

import android.content.Context
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.billing.BillingState
import com.getkeepsafe.applock.switchboard.AdExperiment
import java.util.concurrent.TimeUnit

object AdsConfig {
    val configKey = "YOUR_MOPUB_AD_UNIT_ID"
    val cacheDuration = TimeUnit.DAYS.toMillis(7)

    fun canSeeAds(context: Context,
                  adsExperiment: AdExperiment = App.requireGlobals().adsExperiment,
                  billingCache: BillingState = App.requireGlobals().billingProductCache
    ): Boolean {
        // Ads show only to a user who is in the experiment and has not removed ads.
        return adsExperiment.isInExperiment(context) && !billingCache.isAdsRemoved
    }

    /**
    * How long we must require pin open timeout
    */
    fun pinOpenPeriod(context: Context,
                      adsExperiment: AdExperiment = App.requireGlobals().adsExperiment): Int {
        return when (adsExperiment.getCohort(context)) {
            // Cohort A gets 7; cohort B and every other cohort get 15.
            AdExperiment.COHORT_TREATMENT_A -> 7
            AdExperiment.COHORT_TREATMENT_B -> 15
            else -> 15
        }
    }
}
