/*
 * Shares lock state across every screen that extends this class through its companion object.
 * onStart and onStop count started screens. When the count drops to zero the app is marked for
 * locking, and the next onResume asks the overlay service to lock this app's package. A
 * configuration change is flagged in onStop and consumed by the next onStart, so rotating neither
 * moves the count nor locks.
 */
package com.getkeepsafe.applock.ui.base

import android.os.Bundle
import android.view.WindowManager
import com.getkeepsafe.applock.services.AppLockOverlayService
import com.getkeepsafe.applock.util2.AppPackages
import com.trello.rxlifecycle.components.support.RxAppCompatActivity

open class BaseActivity : RxAppCompatActivity() {
  companion object {
    // When set, the lock overlay is shown on resume. Starts out set so the app locks on first launch.
    private var lockPending = true
    private var activeCount = 0
    private var changingConfig = false
    // The screens created and not yet destroyed, for finishAll.
    private val openActivities = mutableSetOf<BaseActivity>()

    fun releaseLock() {
      lockPending = false
    }

    fun finishAll() {
      openActivities.toList().forEach { it.finish() }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // FLAG_SECURE keeps screenshots and the recent-apps preview from showing this window.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    openActivities.add(this)
  }

  override fun onDestroy() {
    openActivities.remove(this)
    super.onDestroy()
  }

  override fun onStart() {
    super.onStart()
    if (changingConfig) {
      changingConfig = false
    } else {
      ++activeCount
    }
  }

  override fun onResume() {
    super.onResume()
    if (lockPending) {
      AppLockOverlayService.resumeWithPackage(this, AppPackages.appPackage)
    }
  }

  override fun onPause() {
    super.onPause()
    AppLockOverlayService.onActivityPaused(this)
  }

  override fun onStop() {
    super.onStop()
    if (isChangingConfigurations) {
      changingConfig = true
    } else {
      activeCount = Math.max(0, activeCount - 1)

      if (activeCount <= 0) {
        lockPending = true
      }
    }
  }
}
