/*
 * Reports purchases to a client that is set up on the computation scheduler; events and user
 * properties are accepted but not forwarded.
 */
package com.getkeepsafe.applock.analytics

import android.content.Context
import com.b.a.a.p
import com.getkeepsafe.applock.billing.BillingHelper
import com.getkeepsafe.applock.logging.ReportingTree
import com.getkeepsafe.applock.util2.runOn
import com.getkeepsafe.cashier.iab.e_2
import rx.schedulers.Schedulers
import timber.log.Timber

class AnswersTracker internal constructor() : AnalyticsCollector {
    private var answers: com.b.a.a.a_2? = null

    override fun trackEvent(eventName: String, props: Map<String, Any?>?) {
    }

    override fun trackPurchase(purchase: e_2) {
        // answers is assigned only inside the runOn block, so purchases made before that block has
        // run are not reported.
        if (answers != null) {
            answers!!.a(p().a(BillingHelper.microsToPrice(purchase.a().h()))
                    .a(java.util.Currency.getInstance(purchase.a().d()))
                    .a(purchase.a().b())
                    .b(purchase.a().e())
                    .c(if (purchase.a().g()) "subscription" else "item")
                    .a(true))
        }
    }

    override fun setUserProperty(property: String, value: Any) {

    }

    companion object FACTORY {
        fun create(context: Context): AnswersTracker {
            val answersTracker = AnswersTracker()
            // The returned tracker has no client until this block has set up the library, planted
            // a ReportingTree and stored the client.
            runOn(Schedulers.computation()) {
                a.a.a.a.c_2.a(context, com.b.a.a_2())
                Timber.plant(ReportingTree())
                answersTracker.answers = com.b.a.a.a_2.c()
            }

            return answersTracker
        }
    }
}
