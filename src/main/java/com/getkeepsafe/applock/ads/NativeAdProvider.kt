package com.getkeepsafe.applock.ads

import com.mopub.nativeads.NativeAd
import rx.Observable

/**
 * Interface for wrapping ad provider clients
 */
interface NativeAdProvider {
    fun isAdReady() : Boolean

    fun requestAd()

    /**
     * In NativeAdManager each loaded ad is returned once; later calls get null.
     */
    fun consumeAd() : NativeAd?

    fun getAdLoaded() : Observable<Void>
}
