/*
 * Runs the purchase screen: the button shows the cached product's price and passes that product
 * and this activity to cashier.a. Updates from the product cache are observed until the screen
 * ends, and an inventory refresh is started on create. The screen switches to its success state
 * when the cache reports ads removed, and also from the two overrides of a. Results that return to
 * this activity go to the billing client first, and the client is released in onDestroy.
 */
package com.getkeepsafe.applock.ui.billing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds.ViewIds
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.billing.BillingHelper
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.cashier.Cashier
import com.getkeepsafe.cashier.iab.InAppBillingPurchase
import com.getkeepsafe.cashier.j
import com.getkeepsafe.cashier.k
import com.getkeepsafe.cashier.l
import com.getkeepsafe.cashier.m
import com.trello.rxlifecycle.components.support.RxAppCompatActivity
import timber.log.Timber

class PurchaseActivity : RxAppCompatActivity(), l {
  companion object {
    fun createIntent(context: Context, clearTask: Boolean = false): Intent {
      val intent = Intent(context, PurchaseActivity::class.java)

      if (clearTask) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
      }

      return intent
    }
  }

  /**
   * Created on first access without locking; the refreshInventory call in onCreate triggers it, so
   * onDestroy always has a client to release.
   */
  val cashier: Cashier by lazy(LazyThreadSafetyMode.NONE) {
    BillingHelper.createBillingClient(this)
  }

  /**
   * Both getters read the app globals on every access, so product returns the current cached value
   * each time it is used.
   */
  val analytics get() = App.requireGlobals().analytics
  val product: j get() = App.requireGlobals().billingProductCache.product

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_purchase)

    val purchaseButton = findViewById<Button>(ViewIds.purchase_button)
    purchaseButton.text = BillingHelper.formatPrice(product)
    purchaseButton.setOnClickListener {
      analytics.trackEvent("PURCHASE_CLICK")
      cashier.a(this, product, this)
    }

    val state = App.requireGlobals().billingProductCache
    // bindToLifecycle ends this subscription at the matching lifecycle event, so updates stop
    // reaching the views once the screen is gone.
    state.observeUpdates().compose(bindToLifecycle())
        .subscribe {
          if (it.isAdsRemoved) {
            showSuccessState()
          } else {
            purchaseButton.text = BillingHelper.formatPrice(product)
          }
        }

    state.refreshInventory(cashier)

    // Covers a cache that already reports ads removed before any update arrives.
    if (state.isAdsRemoved) {
      showSuccessState()
    }

    findViewById<ImageButton>(ViewIds.close_button).setOnClickListener {
      onBackPressed()
    }
  }

  override fun onResume() {
    super.onResume()
    analytics.trackEvent("PURCHASE_ACTIVITY_VIEW")

    AppLockService.unlockApp(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    cashier.b()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
    // The client sees the result first; only when it returns false does the default handling run.
    if (!cashier.a(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun a(purchase: k) {
    purchase as InAppBillingPurchase

    val details = purchase.a()
    App.requireGlobals().analytics.trackEvent("PURCHASE_COMPLETED",
        "sku" to details.b(),
        "currency" to details.d(),
        "order id" to purchase.b()
    )

    App.requireGlobals().analytics.trackPurchase(purchase)
    showSuccessState()
  }

  override fun a(product: j, error: m.a_2) {
    if (Timber.treeCount() > 0) {
      Timber.d("error purchasing product. code: ${error.a}")
    }

    val params = mapOf(
        "error code" to error.a,
        "vendor error code" to error.b,
        "vendor" to product.a(),
        "reason" to error.a.toString()
    )

    // Codes 0 and 2 are tracked as PURCHASE_FAILED, 1 as PURCHASE_CANCELLED, and 3 as
    // PURCHASE_ALREADY_OWNED, which also shows success. Any other code is not tracked.
    when (error.a) {
      0, 2 ->
        analytics.trackEvent("PURCHASE_FAILED", params)

      1 ->
        analytics.trackEvent("PURCHASE_CANCELLED", params)

      3 -> {
        analytics.trackEvent("PURCHASE_ALREADY_OWNED", params)
        showSuccessState()
      }

      else -> Unit
    }

    Snackbar.make(
        findViewById(android.R.id.content),
        R.string.activity_purchase_error_purchase_failed, Snackbar.LENGTH_LONG
    ).show()
  }

  /**
   * Rebinds the button to close the screen, so it can no longer start a purchase; calling this
   * again only sets the same values.
   */
  private fun showSuccessState() {
    findViewById<TextView>(ViewIds.header_text).setText(R.string.activity_purchase_header_success)
    findViewById<TextView>(ViewIds.body_text).setText(R.string.activity_purchase_body_success)
    findViewById<ImageView>(ViewIds.icon).setImageResource(R.drawable.badge_success_64_dp)

    val purchaseButton = findViewById<Button>(ViewIds.purchase_button)
    purchaseButton.setText(R.string.action_close)
    purchaseButton.setOnClickListener { onBackPressed() }
  }
}
