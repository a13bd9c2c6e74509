// Stand-in for the MoPub native-ads SDK (not served): a plain local ad network. A request is
// answered, on the main thread, with one plain ad built from local data (this app's label and icon,
// a fixed text, a link to this app's store page), which the renderer binds into the views the
// ViewBinder names.
package com.mopub.nativeads

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mopub.nativeads.RequestParameters.NativeAdAsset
import java.util.EnumSet

class MoPubNative(context: Context, private val adUnitId: String, private val listener: MoPubNativeNetworkListener) {
    private val context = context.applicationContext
    private val renderers = mutableListOf<MoPubStaticNativeAdRenderer>()

    interface MoPubNativeNetworkListener {
        fun onNativeLoad(ad: NativeAd)
        fun onNativeFail(errorCode: NativeErrorCode)
    }

    fun registerAdRenderer(renderer: MoPubStaticNativeAdRenderer) {
        renderers.add(renderer)
    }

    fun makeRequest(requestParameters: RequestParameters) {
        Log.i("MoPub", "ad request for $adUnitId")
        // The local ads are plain ones, which the Facebook renderer does not draw.
        val renderer = renderers.firstOrNull { it !is FacebookAdRenderer }
        // The answer always comes on a later main-thread pass with no network call, unlike MoPub,
        // which fetches the ad from its ad server and can fail, for example when there is no fill.
        Handler(Looper.getMainLooper()).post {
            if (renderer == null) {
                listener.onNativeFail(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR)
            } else {
                listener.onNativeLoad(NativeAd(context, renderer, requestParameters.desiredAssets))
            }
        }
    }
}

/**
 * Only this one code exists here, unlike MoPub's NativeErrorCode, which has many, such as network
 * and no-fill failures.
 */
enum class NativeErrorCode { NATIVE_RENDERER_CONFIGURATION_ERROR }

class RequestParameters private constructor(internal val desiredAssets: Set<NativeAdAsset>) {
    enum class NativeAdAsset { TITLE, TEXT, MAIN_IMAGE, ICON_IMAGE, CALL_TO_ACTION_TEXT }

    class Builder {
        private var desiredAssets: Set<NativeAdAsset> = EnumSet.allOf(NativeAdAsset::class.java)

        fun desiredAssets(assets: EnumSet<NativeAdAsset>) = apply { desiredAssets = assets }

        fun build() = RequestParameters(desiredAssets)
    }
}

/** The layout of an ad and the ids of its views. */
class ViewBinder private constructor(internal val layoutId: Int, internal val titleId: Int, internal val textId: Int,
                                     internal val mainImageId: Int, internal val iconImageId: Int,
                                     internal val callToActionId: Int) {
    class Builder(private val layoutId: Int) {
        private var titleId = 0
        private var textId = 0
        private var mainImageId = 0
        private var iconImageId = 0
        private var callToActionId = 0

        fun titleId(id: Int) = apply { titleId = id }
        fun textId(id: Int) = apply { textId = id }
        fun mainImageId(id: Int) = apply { mainImageId = id }
        fun iconImageId(id: Int) = apply { iconImageId = id }
        fun callToActionId(id: Int) = apply { callToActionId = id }

        /** The local network has no privacy page, so that view is left as the layout has it. */
        fun privacyInformationIconImageId(id: Int) = this

        fun build() = ViewBinder(layoutId, titleId, textId, mainImageId, iconImageId, callToActionId)
    }
}

/** Draws a plain ad into the ViewBinder's layout. */
open class MoPubStaticNativeAdRenderer(private val viewBinder: ViewBinder) {
    internal fun createAdView(context: Context, parent: ViewGroup?): View =
        LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false)

    internal fun renderAdView(view: View, ad: NativeAd) {
        view.findViewById<TextView>(viewBinder.titleId)?.text = ad.title
        view.findViewById<TextView>(viewBinder.textId)?.text = ad.text
        view.findViewById<TextView>(viewBinder.callToActionId)?.text = ad.callToAction
        view.findViewById<ImageView>(viewBinder.mainImageId)?.setImageDrawable(ad.mainImage)
        view.findViewById<ImageView>(viewBinder.iconImageId)?.setImageDrawable(ad.iconImage)
    }
}

/** Draws Facebook's ads, which the local network never serves. */
class FacebookAdRenderer(viewBinder: ViewBinder) : MoPubStaticNativeAdRenderer(viewBinder)

class NativeAd internal constructor(context: Context, private val renderer: MoPubStaticNativeAdRenderer,
                                    assets: Set<NativeAdAsset>) {
    interface MoPubNativeEventListener {
        fun onImpression(view: View?)
        fun onClick(view: View?)
    }

    internal val title = if (NativeAdAsset.TITLE in assets) context.applicationInfo.loadLabel(context.packageManager) else null
    internal val text = if (NativeAdAsset.TEXT in assets) "An ad from the local ad network." else null
    internal val callToAction = if (NativeAdAsset.CALL_TO_ACTION_TEXT in assets) "Learn more" else null
    internal val mainImage: Drawable? = if (NativeAdAsset.MAIN_IMAGE in assets) context.applicationInfo.loadIcon(context.packageManager) else null
    internal val iconImage: Drawable? = if (NativeAdAsset.ICON_IMAGE in assets) context.applicationInfo.loadIcon(context.packageManager) else null
    private val clickDestination = Uri.parse("market://details?id=" + context.packageName)
    private var eventListener: MoPubNativeEventListener? = null
    private var impressionRecorded = false

    var isDestroyed = false
        private set

    fun setMoPubNativeEventListener(listener: MoPubNativeEventListener?) {
        eventListener = listener
    }

    fun createAdView(context: Context, parent: ViewGroup?) = renderer.createAdView(context, parent)

    fun renderAdView(view: View) = renderer.renderAdView(view, this)

    /** The view is showing: records the impression once, and a click opens the click destination. */
    fun prepare(view: View) {
        // The impression counts as soon as prepare runs, unlike MoPub, which waits until the view
        // has stayed mostly visible on screen for a while.
        if (!impressionRecorded) {
            impressionRecorded = true
            eventListener?.onImpression(view)
        }
        view.setOnClickListener {
            eventListener?.onClick(it)
            it.context.startActivity(Intent(Intent.ACTION_VIEW, clickDestination).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun destroy() {
        isDestroyed = true
        eventListener = null
    }
}
