/*
 * Loads MoPub native ads and keeps at most one loaded ad for a caller to take. requestAd starts a
 * load only when no live ad is held. The network listener stores the result, destroying any ad it
 * replaces, and signals the adLoaded stream. consumeAd then hands the ad over and empties the
 * slot, and clearIfDestroyed drops an ad that was destroyed elsewhere before each check.
 */
package com.getkeepsafe.applock.ads

import android.content.Context
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.jakewharton.rxrelay.PublishRelay
import com.mopub.nativeads.FacebookAdRenderer
import com.mopub.nativeads.MoPubNative
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.NativeAd
import com.mopub.nativeads.NativeErrorCode
import com.mopub.nativeads.RequestParameters
import com.mopub.nativeads.ViewBinder
import java.util.EnumSet
import rx.Observable
import timber.log.Timber

/**
 * Wraps MoPub's native ad client and holds on to the most recently loaded ad.
 */
class NativeAdManager(context: Context) : NativeAdProvider {
    /**
     * Lazy, so the client is built on the first request and the listener it reads is assigned by
     * then; an eager initializer would run before listener is set.
     */
    private val moPub by lazy {
        val moPubNative = MoPubNative(context, AdsConfig.configKey, listener)

        val viewBinder = ViewBinder.Builder(R.layout.hint_native_ad)
            .titleId(R.id.native_ad_title)
            .textId(R.id.native_ad_text)
            .mainImageId(R.id.native_ad_main_image)
            .iconImageId(R.id.native_ad_icon_image)
            .callToActionId(R.id.native_ad_cta)
            .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon)
            .build()

        // Both renderers share one view binder, so static and Facebook ads fill the same
        // hint_native_ad layout.
        moPubNative.registerAdRenderer(MoPubStaticNativeAdRenderer(viewBinder))
        moPubNative.registerAdRenderer(FacebookAdRenderer(viewBinder))

        moPubNative
    }

    private val adLoadedRelay: PublishRelay<Void> = PublishRelay.create()
    private var nativeAd : NativeAd? = null

    private val listener = object : MoPubNative.MoPubNativeNetworkListener {
        override fun onNativeLoad(ad: NativeAd) {
            nativeAd?.destroy()
            nativeAd = ad

            // Signals only after the ad is stored, so subscribers calling isAdReady or consumeAd
            // already see it; a PublishRelay does not replay, so later subscribers miss this
            // signal.
            adLoadedRelay.call(null)

            App.requireGlobals().analytics.trackEvent("NATIVE_AD_LOADED")

            if (Timber.treeCount() > 0) {
                Timber.d("Cached native ad")
            }
        }

        override fun onNativeFail(errorCode: NativeErrorCode) {
            clearIfDestroyed()

            App.requireGlobals().analytics.trackEvent("NATIVE_AD_LOAD_ERROR", "error" to errorCode.toString())

            if (Timber.treeCount() > 0) {
                Timber.w("Failed to load native ad: $errorCode")
            }
        }
    }

    override fun isAdReady() : Boolean {
        clearIfDestroyed()
        return nativeAd != null
    }

    override fun requestAd() {
        clearIfDestroyed()
        if (nativeAd != null) {
            return
        }

        val requestParameters = RequestParameters.Builder()
            .desiredAssets(EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT))
            .build()
        moPub.makeRequest(requestParameters)
    }

    override fun getAdLoaded() : Observable<Void> {
        return adLoadedRelay
    }

    /**
     * Hands the ad to the caller and clears the slot, so this manager will not destroy it later
     * and the next requestAd loads a new one; returns null when nothing is held.
     */
    override fun consumeAd() : NativeAd? {
        val ad = nativeAd
        nativeAd = null
        return ad
    }

    private fun clearIfDestroyed() {
        if (nativeAd != null && nativeAd!!.isDestroyed) {
            nativeAd = null
        }
    }
}
