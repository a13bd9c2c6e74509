/*
 * Callers go through the companion: showLock skips an app whose unlock time still holds and
 * otherwise starts the service with SHOW_LOCK, and showOverlay's SHOW_OVERLAY takes the lock down.
 * showScreen makes the service foreground, builds a PinUnlockView and adds it as a full-screen
 * window, then records lockScreen, shownPackage and isServiceRunning. hideScreen clears those
 * three and undoes each step. unlock stores the time that isUnlocked reads back, and LaunchTimer
 * marks the start of each stage of showScreen.
 */
package com.getkeepsafe.applock.services

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.view.ContextThemeWrapper
import android.view.WindowManager
import android.widget.PopupMenu
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceFiles
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getLongPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.base.InvisibleActivity
import com.getkeepsafe.applock.ui.billing.PurchaseActivity
import com.getkeepsafe.applock.ui.signup.ResetPasswordActivity
import com.getkeepsafe.applock.util.windowManager
import com.getkeepsafe.applock.util2.AppPackages
import com.getkeepsafe.applock.util2.DashboardCards
import com.getkeepsafe.applock.util2.LaunchTimer
import com.getkeepsafe.applock.util2.PermissionHelper
import com.getkeepsafe.applock.views.entry.LockScreen
import com.getkeepsafe.applock.views.entry.PinUnlockView
import timber.log.Timber

/**
 * Puts the lock screen over a locked app in an overlay window, and takes it down again.
 */
class AppLockOverlayService : Service() {
    /**
     * Non-null exactly while the overlay view is attached; hideScreen uses it to know what to
     * remove.
     */
    private var lockScreen: PinUnlockView? = null

    /**
     * Binding yields no interface; callers reach the service only through startService in the
     * companion.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LaunchTimer.markOverlayServiceStart()
        // A null intent or an unknown action does nothing. SHOW_LOCK needs the package extra,
        // which showLock always sets.
        when (intent?.action) {
            actionShowLock -> showScreen(intent.getStringExtra(extraAppPackage)!!)
            actionShowOverlay -> hideScreen()
        }

        // If the process dies, the system does not recreate the service to deliver this command
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Takes the overlay down so that its window and notification do not outlive the service.
        hideScreen()
        super.onDestroy()
    }

    private fun showScreen(appPackage: String) {
        LaunchTimer.markShowScreenStart()
        // A lock already up for this app stays; one up for another app gives way.
        if (lockScreen != null && appPackage == shownPackage) {
            return
        }
        // Any lock for another package is removed before the new one is added, so at most one
        // overlay is attached.
        hideScreen()

        LaunchTimer.markPermissionGrantedStart()
        // Adding an overlay window needs this permission, so without it the lock is skipped and
        // only logged.
        if (!PermissionHelper.isOverlayPermissionGranted(this)) {
            Timber.w("Lock screen for %s not shown: no overlay permission", appPackage)
            return
        }

        LaunchTimer.markAppInfoStart()
        val appInfo = try {
            packageManager.getApplicationInfo(appPackage, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // The app is gone, so there is nothing left to lock.
            return
        }

        LaunchTimer.markForegroundStart()
        // The service stays foreground while the lock is up, with a minimum-priority notification
        // that stopForeground(true) in hideScreen removes.
        startForeground(notificationId, NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_app_lock_white_24dp)
                .setContentTitle(getString(R.string.notification_lock_screen_title))
                .setPriority(Notification.PRIORITY_MIN)
                .build())

        // This app's own screens are already in front; any other app is covered by an activity
        // of ours, so that app pauses behind the lock.
        if (appPackage != AppPackages.appPackage) {
            LaunchTimer.markInvisibleActivityStart()
            startActivity(InvisibleActivity.createIntent(this))
        }

        LaunchTimer.markPasswordTypeStart()
        val lockType = AppLockSettings.getLockType(this)

        LaunchTimer.markLockScreenContainerStart()
        DashboardCards.countPinOpen(this)
        // A service context has no theme, so the view is built through AppTheme.
        val screen = PinUnlockView(ContextThemeWrapper(this, R.style.AppTheme), lockType)
        screen.icon.setImageDrawable(packageManager.getApplicationIcon(appInfo))
        screen.icon.contentDescription = packageManager.getApplicationLabel(appInfo)
        screen.entryCallbacks = object : LockScreen.EntryCallbacks {
            // Back leaves the locked app for the home screen, which takes the lock down.
            override fun onReset() {
                startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }

            // onEntryAdded is what unlocks; onEntryRemoved only counts a wrong entry for
            // analytics.
            override fun onEntryAdded(entry: String) {
                unlock(appPackage)
            }

            override fun onEntryRemoved(entry: String) {
                App.requireGlobals().analytics.trackEvent("LOCK_SCREEN_WRONG_ENTRY")
            }
        }
        // Returns true for the two known items to mark them handled; other ids return false.
        screen.menuItemClickListener = PopupMenu.OnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_reset_password -> startActivity(ResetPasswordActivity.createIntent(this, true))
                R.id.menu_remove_ads -> startActivity(PurchaseActivity.createIntent(this, true))
                else -> return@OnMenuItemClickListener false
            }
            true
        }

        LaunchTimer.markAddViewStart()
        // A full-screen overlay window. It uses TYPE_APPLICATION_OVERLAY from Android 8, the type
        // that release requires for app overlays, and TYPE_PHONE below it. Without
        // FLAG_NOT_FOCUSABLE the window takes focus, so key input goes to the lock rather than to
        // the app behind it.
        windowManager.addView(screen.rootView, WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                @Suppress("DEPRECATION")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT))
        LaunchTimer.markAddViewEnd()

        // Set only after addView returns, so if addView throws, hideScreen finds nothing to
        // remove.
        lockScreen = screen
        shownPackage = appPackage
        isServiceRunning = true
    }

    /**
     * A correct entry: the app stays unlocked for the pin timeout, and this app's own lock is
     * released until all its screens stop again.
     */
    private fun unlock(appPackage: String) {
        // Written before hideScreen runs; isUnlocked later compares this time with the pin timeout
        // or with the last screen-off time.
        prefs(PreferenceFiles.APPS_UNLOCK_FILE).edit().apply {
            putLong(appPackage, System.currentTimeMillis())
            // commit writes to disk before it returns, and apply writes in the background. Either
            // way the new value is in memory at once.
            if (AppLockSettings.shouldCommit()) commit() else apply()
        }
        if (appPackage == AppPackages.appPackage) {
            BaseActivity.releaseLock()
        }
        hideScreen()
    }

    private fun hideScreen() {
        // Returns at once when nothing is shown, so a repeated call, or onDestroy after a hide,
        // does nothing.
        val screen = lockScreen ?: return
        // State is cleared first, so the companion checks already see no lock while the removal
        // runs.
        lockScreen = null
        shownPackage = null
        isServiceRunning = false

        screen.exitState()
        windowManager.removeView(screen.rootView)
        // Closes the covering InvisibleActivity. If it has not resumed yet, onActivityResumed
        // closes it when it does.
        sendBroadcast(InvisibleActivity.createCloseIntent())
        stopForeground(true)
    }

    companion object {
        private val actionShowLock = "com.getkeepsafe.applock.services.action.SHOW_LOCK"
        private val actionShowOverlay = "com.getkeepsafe.applock.services.action.SHOW_OVERLAY"
        private val extraAppPackage = "com.getkeepsafe.applock.services.extra.APP"
        private val notificationId = 445

        /**
         * True while a lock screen is up. Read by the polling thread of AppLockService.
         */
        @Volatile var isServiceRunning = false
            private set
        /**
         * Package of the lock on screen, or null; showScreen and onActivityPaused compare against
         * it.
         */
        @Volatile private var shownPackage: String? = null

        /**
         * Puts the lock screen over packageName, unless that app is still unlocked.
         */
        fun showLock(context: Context, packageName: String) {
            // Checked in the caller's process, so an app still inside its unlock window never
            // starts the service.
            if (isUnlocked(context, packageName)) {
                return
            }

            val intent = createIntent(context, actionShowLock)
            intent.putExtra(extraAppPackage, packageName)
            context.startService(intent)
        }

        /**
         * Takes any lock screen down.
         */
        fun showOverlay(context: Context) {
            context.startService(createIntent(context, actionShowOverlay))
        }

        fun resumeWithPackage(activity: Activity, packageName: String) {
            showLock(activity, packageName)
        }

        /**
         * This app's own lock goes when its screen is left, so it never stays over another app.
         */
        fun onActivityPaused(activity: Activity) {
            // A configuration change such as rotation also pauses the activity; in that case the
            // lock stays.
            if (isServiceRunning && shownPackage == activity.packageName && !activity.isChangingConfigurations) {
                showOverlay(activity)
            }
        }

        /**
         * The covering activity closes at once if the lock went down before it came up.
         */
        fun onActivityResumed(activity: Activity) {
            if (!isServiceRunning) {
                activity.sendBroadcast(InvisibleActivity.createCloseIntent())
            }
        }

        /**
         * Unlocked for the pin timeout after the last correct entry; with SCREEN_OFF, until the
         * screen next goes off.
         */
        private fun isUnlocked(context: Context, packageName: String): Boolean {
            // Stored by unlock under the package name in APPS_UNLOCK_FILE.
            val unlockTime = context.prefs(PreferenceFiles.APPS_UNLOCK_FILE).getLongPref(packageName)
            val pinTimeout = AppLockSettings.getPinTimeout(context)
            // Example: last unlock at 10,000 and screen off at 12,000 gives false, so the lock
            // shows again once the screen has been off.
            return if (pinTimeout == AppLockSettings.PinTimeout.SCREEN_OFF) {
                unlockTime > context.prefs().getLongPref(PreferenceKeys.LAST_SCREEN_OFF_TIME)
            } else {
                // Example: with a 30,000 ms timeout and an unlock at 100,000, a check at 120,000
                // gives 20,000 < 30,000, which is unlocked. At 140,000 it gives 40,000, which is
                // locked again.
                System.currentTimeMillis() - unlockTime < pinTimeout.delayMillis
            }
        }

        private fun createIntent(context: Context, action: String): Intent {
            return Intent(context, AppLockOverlayService::class.java).apply {
                this.action = action
            }
        }
    }
}
