/*
 * Shows an empty screen with no background in a fresh task, and closes it as soon as it is tapped,
 * paused or sent the close broadcast. On resume it reports itself to the overlay service, and in
 * multi-window mode it tells the lock service when it is created. Every exit goes through dismiss,
 * which finishes without a transition and unregisters the receiver.
 */
package com.getkeepsafe.applock.ui.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.getkeepsafe.applock.services.AppLockOverlayService
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.util.isInMultiWindow
import timber.log.Timber

class InvisibleActivity : AppCompatActivity() {
  companion object {
    private var closeAction = "com.getkeepsafe.applock.ui.base.InvisibleActivity.ACTION_CLOSE"

    val action: String
      get() = closeAction

    fun createIntent(context: Context): Intent {
      return Intent(context, InvisibleActivity::class.java).apply {
        // NEW_TASK allows starting from a context that is not an activity, and CLEAR_TASK leaves
        // this as the only screen in its task.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
            Intent.FLAG_ACTIVITY_NO_ANIMATION
      }
    }

    /**
     * Sending this intent as a broadcast reaches the receiver registered in onCreate, which
     * dismisses the screen.
     */
    fun createCloseIntent() = Intent(action)
  }

  private val closeReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      dismiss()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.setBackgroundDrawable(null)
    findViewById<View>(android.R.id.content)?.setOnClickListener { dismiss() }
    registerReceiver(closeReceiver, IntentFilter(action))

    if (Timber.treeCount() > 0) {
      Timber.d("onCreate isInMultiWindowCompat=${isInMultiWindow}")
    }

    if (isInMultiWindow) {
      AppLockService.notifyMultiWindow(this)
    }
  }

  override fun onResume() {
    super.onResume()
    AppLockOverlayService.onActivityResumed(this)
  }

  override fun onPause() {
    super.onPause()
    dismiss()
  }

  private fun dismiss() {
    finish()
    try {
      unregisterReceiver(closeReceiver)
    } catch (e: IllegalArgumentException) {
      // The receiver may already have been unregistered
    }
    overridePendingTransition(0, 0)
  }
}
