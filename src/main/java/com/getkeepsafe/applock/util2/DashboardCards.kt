package com.getkeepsafe.applock.util2

import android.content.Context
import android.view.View
import android.widget.Button
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.ui.billing.PurchaseActivity
import com.mopub.nativeads.NativeAd

class DashboardCards {
    /**
     * This listener logs the click, marks the card seen and runs the card's action, in that order,
     * then passes the button to onButton.
     */
    internal class CardClickListener(private val button: Button,
                                     private val dashboard: DashboardCards,
                                     private val cardIndex: Int,
                                     private val cardCount: Int,
                                     private val cardName: String,
                                     private val context: Context,
                                     private val onAction: () -> Unit,
                                     private val onButton: (button: Button) -> Unit,
                                     private val cardStyle: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            dashboard.logClick(context)
            dashboard.markSeen()
            onAction()
            onButton(button)
        }
    }

    /**
     * Unlike CardClickListener, this one marks the card handled rather than seen, and it calls
     * only onButton, not onAction.
     */
    internal class AltCardClickListener(private val button: Button,
                                        private val dashboard: DashboardCards,
                                        private val cardIndex: Int,
                                        private val cardCount: Int,
                                        private val cardName: String,
                                        private val context: Context,
                                        private val onAction: () -> Unit,
                                        private val onButton: (button: Button) -> Unit,
                                        private val cardStyle: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            dashboard.logClick(context)
            dashboard.markHandled()
            onButton(button)
        }
    }

    /**
     * Written as a function object so it can be passed where a () -> Unit onAction is expected.
     */
    internal class OpenPurchaseAction(private val context: Context): () -> Unit {
        override fun invoke() {
            openPurchase()
        }

        fun openPurchase() {
            context.startActivity(PurchaseActivity.newIntent(context, true))
        }
    }

    /**
     * Opens the store page for AppPackages.appPackage, trying the store app before the web URL.
     */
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
            AppLockService.sendAction(context, AppPackages.settingsPackage)
        }
    }

    /**
     * layoutName must be set before the ad is shown; otherwise click and view events are reported
     * with "unknown".
     */
    class NativeAdTracker: NativeAd.MoPubNativeEventListener {
        var layoutName: String = "unknown"
        override fun onClick(view: View?) {
            // When the view is null, the application context is used instead.
            NATIVE_AD.onClicked(view?.context ?: App.appContext())
            App.globals().analytics().track("NATIVE_AD_CLICK",
                    "layout" to layoutName
            )
        }

        override fun onImpression(view: View?) {
            App.globals().analytics().track("NATIVE_AD_VIEW",
                    "layout" to layoutName
            )
            // On impression, analytics is recorded before NATIVE_AD is notified; on click the
            // order is reversed.
            NATIVE_AD.onViewed(view?.context ?: App.appContext())
        }
    }
}
