/*
 * Bundles the application-wide services that App builds once in initGlobals and hands out through
 * App.requireGlobals. Being a data class, it gets value equality and copy over all seven fields.
 */
package com.getkeepsafe.applock.base

import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.ads.NativeAdProvider
import com.getkeepsafe.applock.billing.BillingState
import com.getkeepsafe.applock.switchboard.AdExperiment
import com.getkeepsafe.applock.switchboard.Switchboard
import com.getkeepsafe.core.data.manifest.account.Accounts
import com.squareup.picasso.Picasso

data class Globals(
    val analytics: AnalyticsHub,
    val switchboard: Switchboard,
    val picasso: Picasso,
    val nativeAdCache: NativeAdProvider,
    val billingProductCache: BillingState,
    val adsExperiment: AdExperiment,
    val accounts: Accounts
)
