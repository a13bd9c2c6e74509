/*
 * Decides which lock-screen card to show, builds its views and records the user's answers. State
 * lives in the hints preferences under keys built from each entry's name: a shown counter and seen
 * and handled flags, plus one shared lock-screen opening counter for the native ad. isAvailable
 * picks a card, attach fills a container with it, and show counts a display. The click listeners
 * then set the seen or handled flag, which makes shouldShow false for good.
 */
package com.getkeepsafe.applock.util2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ads.AdsConfig
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceFiles
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.getIntPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.ui.billing.PurchaseActivity
import com.mopub.nativeads.NativeAd

/**
 * The cards the lock screen shows under the app icon, first available first, and the feedback hint
 * of the app list. Their state is kept in PreferenceFiles.HINTS_FILE.
 */
enum class DashboardCards(private val messageRes: Int, private val actionRes: Int) {
    /**
     * Its 0 resource ids are never read, because attach builds this card from a cached ad rather
     * than the hint layout.
     */
    NATIVE_AD(0, 0),
    REMOVE_ADS(R.string.hint_remove_ads_message, R.string.hint_remove_ads_action),
    LOCK_SETTINGS(R.string.hint_lock_settings_message, R.string.hint_lock_settings_action),
    RATE_APP(R.string.hint_rate_app_message, R.string.hint_rate_app_action),
    FEEDBACK(0, 0);

    companion object {
        /**
         * Screens shorter than this leave no room for a card above the entry.
         */
        const val MIN_HEIGHT_DP = 600
        /**
         * A card shown this many times without an answer is not offered again.
         */
        private const val MAX_SHOWS = 3

        private fun hints(context: Context) = context.prefs(PreferenceFiles.HINTS_FILE)

        /**
         * Counts a lock screen opening; the native ad waits for AdsConfig.pinOpenPeriod of them.
         */
        fun countPinOpen(context: Context) {
            val hints = hints(context)
            // Read, increment and write back with apply; onViewed resets this counter to 0.
            hints.edit().putInt(PreferenceKeys.PIN_OPEN_COUNT, hints.getIntPref(PreferenceKeys.PIN_OPEN_COUNT) + 1).apply()
        }
    }

    /**
     * Neither answered (seen or handled) nor shown MAX_SHOWS times.
     */
    fun shouldShow(context: Context): Boolean {
        val hints = hints(context)
        // Keys come from the entry name, so renaming an entry starts its state over. Example with
        // MAX_SHOWS 3: after three show calls the counter reads 3, 3 < 3 fails, and the card is
        // retired even if never answered.
        return !hints.getBooleanPref("$name-seen") && !hints.getBooleanPref("$name-handled")
                && hints.getIntPref("$name-shown") < MAX_SHOWS
    }

    /**
     * Whether the lock screen may show this card now. The feedback hint belongs to the app list.
     */
    fun isAvailable(context: Context): Boolean = when (this) {
        // The conditions short-circuit in order, so isAdReady, which may request an ad, runs only
        // when ads are allowed and the opening count has reached the period. With a period of 5
        // and a count of 4, no request is made.
        NATIVE_AD -> AdsConfig.canSeeAds(context)
                && hints(context).getIntPref(PreferenceKeys.PIN_OPEN_COUNT) >= AdsConfig.pinOpenPeriod(context)
                && isAdReady()
        REMOVE_ADS -> AdsConfig.canSeeAds(context) && shouldShow(context)
        // Once the settings package is among the locked package names, this card is no longer
        // offered.
        LOCK_SETTINGS -> AppPackages.settingsPackage !in AppLockSettings.getPackageNames(context) && shouldShow(context)
        RATE_APP -> shouldShow(context)
        FEEDBACK -> false
    }

    /**
     * A missing ad is requested, so one is ready at a later opening.
     */
    private fun isAdReady(): Boolean {
        val nativeAdCache = App.requireGlobals().nativeAdCache
        if (!nativeAdCache.isAdReady()) {
            nativeAdCache.requestAd()
        }
        // This second check lets an ad that requestAd fills at once count now; otherwise this
        // opening reports false and a later one may find the ad ready.
        return nativeAdCache.isAdReady()
    }

    /**
     * Fills root with this card. onDismiss hides the card once it is answered.
     */
    fun attach(context: Context, root: ViewGroup, onDismiss: () -> Unit) {
        if (this == NATIVE_AD) {
            // With no ad in the cache, root is left empty.
            val ad = App.requireGlobals().nativeAdCache.consumeAd() ?: return
            val adView = ad.createAdView(context, root)
            ad.renderAdView(adView)
            ad.setMoPubNativeEventListener(NativeAdTracker().apply { layoutName = "lock_screen" })
            root.addView(adView)
            ad.prepare(adView)
            return
        }

        // Inflated without attaching so the texts and listeners are set first; addView at the end
        // puts it into root.
        val card = LayoutInflater.from(context).inflate(R.layout.hint_card, root, false)
        card.findViewById<TextView>(R.id.hint_message).setText(messageRes)
        val action = card.findViewById<Button>(R.id.hint_action)
        val dismiss = card.findViewById<Button>(R.id.hint_dismiss)
        action.setText(actionRes)
        // RATE_APP falls into else and opens the store page.
        val onAction = when (this) {
            REMOVE_ADS -> OpenPurchaseAction(context)
            LOCK_SETTINGS -> StartAppLockServiceAction(context)
            else -> OpenPlayStoreAction(context)
        }
        // The action button marks the card seen, runs onAction and then calls onDismiss. The
        // dismiss button below marks it handled and calls onDismiss without running onAction. The
        // button handed to the lambda is ignored.
        action.setOnClickListener(CardClickListener(action, this, ordinal, values().size, name, context,
                onAction, { onDismiss() }, R.layout.hint_card))
        dismiss.setOnClickListener(AltCardClickListener(dismiss, this, ordinal, values().size, name, context,
                onAction, { onDismiss() }, R.layout.hint_card))
        root.addView(card)
    }

    /**
     * The card is on screen.
     */
    fun show(context: Context) {
        val hints = hints(context)
        hints.edit().putInt("$name-shown", hints.getIntPref("$name-shown") + 1).apply()
    }

    fun dismiss(context: Context) {
        // Sets the handled flag, which shouldShow treats like seen: either one hides the card for
        // good.
        hints(context).edit().putBoolean("$name-handled", true).apply()
    }

    fun markHandled() {
        dismiss(App.instance)
    }

    fun markSeen() {
        hints(App.instance).edit().putBoolean("$name-seen", true).apply()
    }

    fun logClick(context: Context) {
        // Every card logs the same event name, told apart by the card parameter carrying the entry
        // name.
        App.requireGlobals().analytics.trackEvent("HINT_CLICKED", "card" to name)
    }

    fun onClicked(context: Context) {
        logClick(context)
    }

    /**
     * A viewed ad starts the count to the next one.
     */
    fun onViewed(context: Context) {
        // Called from NativeAdTracker.onImpression, so the next ad waits another pinOpenPeriod
        // openings counted by countPinOpen.
        hints(context).edit().putInt(PreferenceKeys.PIN_OPEN_COUNT, 0).apply()
    }

    internal class CardClickListener(private val button: Button,
                                     private val dashboard: DashboardCards,
                                     private val cardIndex: Int,
                                     private val cardCount: Int,
                                     private val cardName: String,
                                     private val context: Context,
                                     private val onAction: () -> Unit,
                                     private val onButton: (button: Button) -> Unit,
                                     private val cardStyle: Int) : View.OnClickListener {
        /**
         * The click is logged and the seen flag written before onAction runs, so the card is
         * retired even if onAction throws.
         */
        override fun onClick(v: View) {
            dashboard.logClick(context)
            dashboard.markSeen()
            onAction()
            onButton(button)
        }
    }

    internal class AltCardClickListener(private val button: Button,
                                        private val dashboard: DashboardCards,
                                        private val cardIndex: Int,
                                        private val cardCount: Int,
                                        private val cardName: String,
                                        private val context: Context,
                                        private val onAction: () -> Unit,
                                        private val onButton: (button: Button) -> Unit,
                                        private val cardStyle: Int) : View.OnClickListener {
        /**
         * Marks the card handled and hides it, with no action run.
         */
        override fun onClick(v: View) {
            dashboard.logClick(context)
            dashboard.markHandled()
            onButton(button)
        }
    }

    internal class OpenPurchaseAction(private val context: Context): () -> Unit {
        override fun invoke() {
            openPurchase()
        }

        fun openPurchase() {
            context.startActivity(PurchaseActivity.createIntent(context, true))
        }
    }

    internal class OpenPlayStoreAction(private val context: Context): () -> Unit {
        override fun invoke() {
            openStore()
        }

        fun openStore() {
            PlayStoreLinks.openStorePage(context)
        }
    }

    internal class StartAppLockServiceAction(private val context: Context): () -> Unit {
        override fun invoke() {
            startService()
        }

        fun startService() {
            AppLockService.addApp(context, AppPackages.settingsPackage)
        }
    }

    /**
     * Receives MoPub callbacks for a rendered native ad; a null view falls back to the application
     * instance as context.
     */
    class NativeAdTracker: NativeAd.MoPubNativeEventListener {
        var layoutName: String = "unknown"
        override fun onClick(view: View?) {
            // A click logs both the shared HINT_CLICKED event for NATIVE_AD, through onClicked,
            // and NATIVE_AD_CLICK with the layout name.
            NATIVE_AD.onClicked(view?.context ?: App.instance)
            App.requireGlobals().analytics.trackEvent("NATIVE_AD_CLICK",
                    "layout" to layoutName
            )
        }

        override fun onImpression(view: View?) {
            App.requireGlobals().analytics.trackEvent("NATIVE_AD_VIEW",
                    "layout" to layoutName
            )
            NATIVE_AD.onViewed(view?.context ?: App.instance)
        }
    }
}
