/*
 * Runs a started service that checks the foreground app on a background thread, about six times a
 * second. It does this only while the screen is on, app lock is enabled and at least one package
 * is locked. Each check asks the lock decider whether to show the lock screen, show the overlay or
 * do nothing. Other components control the service only through the companion helpers, which send
 * explicit intents whose actions onStartCommand turns into package changes, polling changes,
 * unlocks or multi-window notices. The detector, the screen-state receiver and analytics are
 * created lazily on first use. pollingThread, pollingStopped and pollingLock are shared between
 * the service thread and the polling thread.
 */
package com.getkeepsafe.applock.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.detection.ActivityManagerDetector
import com.getkeepsafe.applock.detection.LockDecider as ForegroundMonitor
import com.getkeepsafe.applock.detection.RunningProcessDetector
import com.getkeepsafe.applock.detection.UsageStatsDetector
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.getLongPref
import com.getkeepsafe.applock.preferences.getStringPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.receivers.ScreenStateReceiver
import com.getkeepsafe.applock.ui.settings.view.AppLockSettingsActivity
import com.getkeepsafe.applock.ui.signup.SetPasswordActivity
import com.getkeepsafe.applock.util.keyguardManager
import com.getkeepsafe.applock.util2.AppPackages
import com.getkeepsafe.applock.util2.DeviceAdminManager
import com.getkeepsafe.applock.util2.LaunchTimer
import com.getkeepsafe.applock.util2.PermissionHelper
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that monitors foreground app. Starts the lock screen if necessary.
 */
class AppLockService : Service() {

    private val analyticsDelegate = lazy { App.requireGlobals().analytics }

    /* Analytics */
    private val analytics by analyticsDelegate

    /* Polling */
    private val pollingLock = Object()
    /**
     * A non-null value means polling has started. stopPolling sets it back to null only after the
     * thread has ended.
     */
    private var pollingThread: Thread? = null
    /**
     * Written by stopPolling on the service side and read by the polling thread after each wait.
     * It is set to true before pollingLock is notified, so the woken thread sees it.
     */
    private val pollingStopped = AtomicBoolean(false)

    /* Receivers */
    private val screenStateDelegate = lazy {
        // This block runs when screenStateReceiver is first read, so the receiver is registered
        // for screen on and off at that moment and not when the service is created.
        val screenStateReceiver = ScreenStateReceiver().also {
            val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            registerReceiver(it, filter)
        }

        screenStateReceiver
    }
    private val screenStateReceiver by screenStateDelegate

    /* Foreground Monitor */
    private val foregroundMonitorDelegate = lazy {
        // Initialize the correct implementation of a foreground app detector based on
        //  the device's Android version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Timber.d("using ForegroundDetectorJellyBean")
            // Below Lollipop, the activity-manager detector is used. On later versions, the
            // usage-stats detector is used only when PermissionHelper reports usage stats as
            // supported, and the running-process detector is used otherwise.
            ForegroundMonitor(ActivityManagerDetector(this))
        } else if (!PermissionHelper.isUsageStatsSupported(this)) {
            Timber.d("using ForegroundMonitorV21")
            ForegroundMonitor(RunningProcessDetector(this))
        } else {
            Timber.d("using ForegroundDetectorLollipopMR1")
            ForegroundMonitor(UsageStatsDetector(this))
        }
    }
    private val foregroundMonitor by foregroundMonitorDelegate

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        // The polling thread must not outlive the service.
        stopPolling()
        // Reading screenStateReceiver here runs its lazy block if it has not run yet, which
        // registers the receiver just before it is unregistered.
        unregisterReceiver(screenStateReceiver)
        super.onDestroy()
    }

    /**
     * Package changes and lock checks never interleave: the foreground monitor's own lock keeps
     * them apart. checkAndLock does not take the service monitor that this method holds, so
     * stopPolling can wait here for the polling thread to end.
     */
    @Synchronized override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which the system delivers when it recreates a sticky service, matches no
        // branch and falls through to the enable check below.
        when (intent?.action) {
            actionAddApp -> {
                val appPackage = intent.getStringExtra(extraAppPackage)

                if (appPackage != null) {
                    // The persisted settings and the decider's in-memory set are both updated.
                    // addMonitoredPackage returns the new count, which is reported to analytics.
                    val appCount = AppLockSettings.addMonitoredPackage(applicationContext, appPackage)
                    analytics.setUserProperty("LOCKED_APP_COUNT", appCount)
                    foregroundMonitor.addLockedPackage(appPackage)
                }
            }
            actionRemoveApp -> {
                val appPackage = intent.getStringExtra(extraAppPackage)

                if (appPackage != null) {
                    val appCount = AppLockSettings.removeMonitoredPackage(applicationContext, appPackage)
                    analytics.setUserProperty("LOCKED_APP_COUNT", appCount)
                    foregroundMonitor.removeLockedPackage(appPackage)
                }
            }
            actionEnablePolling -> { /* Enable polling at end */ }
            actionDisablePolling -> {
                stopPolling()
                // The early return skips the block below, so disabling polling does not bring back
                // the notification or restart the thread.
                stopForeground(true)
                return Service.START_STICKY
            }
            actionUnlock -> {
                // Resetting the decider before showing the overlay clears its state about the
                // current foreground app.
                foregroundMonitor.reset()
                showOverlay()
            }
            actionMultiWindow -> {
                foregroundMonitor.screenOn = true
            }
        }

        // Every handled action except disable-polling ends here. startPolling either starts the
        // thread or, if a thread is already running, stops it when no packages remain locked.
        if (!prefs().getBooleanPref(PreferenceKeys.APP_LOCK_DISABLED)) {
            showForegroundNotification()
            startPolling()
        }

        return START_STICKY
    }

    private fun showForegroundNotification() {
        // Don't count installer packages in the number of locked apps.
        var lockedAppCount = foregroundMonitor.lockedPackages.size
        // The installer packages count as one at most. For example, 3 locked packages that include
        // one installer give a count of 2, so no notification is shown when only an installer is
        // locked.
        if (foregroundMonitor.lockedPackages.intersect(AppPackages.getInstallerPackages()).isNotEmpty()) {
            --lockedAppCount
        }

        if (lockedAppCount > 0) {
            // The notification is required while device admin is inactive. With admin active, the
            // user's setting decides, and it defaults to true.
            val showNotification = !DeviceAdminManager.isAdminActive(this) ||
                prefs().getBoolean(PreferenceKeys.NOTIFICATION_ENABLED, true)

            if (showNotification) {
                val intent = AppLockSettingsActivity.createIntent(this).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                val notification = NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_app_lock_white_24dp)
                    .setColor(ContextCompat.getColor(this, R.color.color_primary))
                    .setContentTitle(getString(R.string.notification_foreground_service_title))
                    .setContentText(getString(R.string.notification_foreground_service_description2))
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentIntent(PendingIntent.getActivity(this, notificationId, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .build()

                // FLAG_NO_CLEAR stops the ongoing notification from being removed by the user's
                // clear-all action.
                notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
                startForeground(notificationId, notification)
            } else {
                stopForeground(true)
            }
        } else {
            stopForeground(true)
        }
    }

    private fun requestLock(packageName: String) {
        val masterPassword = prefs().getStringPref(PreferenceKeys.MASTER_PASSWORD)
        if (masterPassword.isNullOrBlank()) {
            // User needs to go through sign up first
            val intent = SetPasswordActivity.newIntent(this)
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
            // context, not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            AppLockOverlayService.showLock(this, packageName)
        }
    }

    private fun showOverlay() {
        AppLockOverlayService.showOverlay(this)
    }

    private fun checkAndLock() {
        // Checks are skipped while the keyguard is showing, while app lock is disabled, or until
        // the stored disable-until time has passed. For example, a value of now plus 60000 pauses
        // locking for one minute.
        if (!isKeyguardLocked() &&
            !prefs().getBooleanPref(PreferenceKeys.APP_LOCK_DISABLED) &&
            System.currentTimeMillis() >= prefs().getLongPref(PreferenceKeys.APP_LOCK_DISABLED_UNTIL)) {

            // LaunchTimer is reset before detection and marked after it, so the measured span
            // covers only evaluateForeground().
            LaunchTimer.reset()
            val lockResult = foregroundMonitor.evaluateForeground()
            LaunchTimer.markDetectionEnd()

            // Take action based on the lock result
            when (lockResult.action) {
                // A LOCK result is expected to carry a package name; the !! throws on the polling
                // thread if it does not.
                ForegroundMonitor.LockAction.LOCK -> requestLock(lockResult.packageName!!)
                ForegroundMonitor.LockAction.UNLOCK -> showOverlay()
                ForegroundMonitor.LockAction.NO_CHANGE -> { }
            }

            LaunchTimer.setEnabled(lockResult.action == ForegroundMonitor.LockAction.LOCK)
        }
    }

    private fun startPolling() {
        // Already polling?
        if (pollingThread != null) {
            // No locked packages
            if (foregroundMonitor.lockedPackages.isEmpty()) {
                stopPolling()
            }

            // Only start polling while the screen is on
        } else if (screenStateReceiver.screenOn.get()) {
            // The locked set is reloaded from settings only when a new thread is about to start.
            // While a thread is already running, add and remove keep the set in sync.
            val packageNames = AppLockSettings.getPackageNames(this)
            foregroundMonitor.lockedPackages = packageNames.toMutableSet()

            // Cannot lock since there are no locked packages
            if (packageNames.isEmpty()) {
                return
            }

            pollingStopped.set(false)
            pollingThread = Thread(Runnable {
                while (true) {
                    synchronized(pollingLock) {
                        try {
                            // The thread holds pollingLock for the whole check. stopPolling's
                            // notify therefore cannot run until this thread is back in wait(), so
                            // the stop signal cannot be missed between checks.
                            pollingLock.wait(pollingIntervalMs)

                            if (pollingStopped.get()) {
                                Timber.d("Polling thread stopped")
                                return@Runnable
                            }

                            checkAndLock()
                        } catch (interruptedEx: InterruptedException) {
                            // An interrupt does not end the loop; only pollingStopped does.
                            Timber.d("Polling thread interrupted. Continuing.")
                        }

                    }
                }
            })
            pollingThread!!.start()
        }
    }

    private fun stopPolling() {
        // The decider is reset even when no thread is running.
        foregroundMonitor.reset()

        if (pollingThread != null) {
            pollingStopped.set(true)

            synchronized(pollingLock) {
                pollingLock.notify()
            }

            try {
                // join() blocks the caller until any check in progress and the next flag test
                // finish, which is why onDestroy calls this before tearing down.
                pollingThread!!.join()
            } catch (e: InterruptedException) {
                Timber.e(e, "Interrupted while waiting for polling thread to terminate")
            }

            pollingThread = null
        }
    }

    private fun isKeyguardLocked(): Boolean {
        return try {
            // A SecurityException counts as not locked, so lock checks still run.
            this.keyguardManager.inKeyguardRestrictedInputMode()
        } catch (securityException: SecurityException) {
            false
        }
    }

    companion object {
        private val actionAddApp = "com.getkeepsafe.applock.services.action.ADD_APP"
        private val actionRemoveApp = "com.getkeepsafe.applock.services.action.REMOVE_APP"
        private val actionEnablePolling = "com.getkeepsafe.applock.services.action.ENABLE_POLLING"
        private val actionDisablePolling = "com.getkeepsafe.applock.services.action.DISABLE_POLLING"
        private val actionUnlock = "com.getkeepsafe.applock.services.action.UNLOCK"
        private val actionMultiWindow = "com.getkeepsafe.applock.services.action.MULTI_WINDOW"
        private val extraAppPackage = "com.getkeepsafe.applock.services.extra.APP"

        private val notificationId = 444
        /**
         * Integer division gives 166 ms between checks, plus the time each check takes.
         */
        private val pollingIntervalMs: Long = 1000L / 6 /* 6 checks per second */

        /**
         * Each helper sends an explicit intent to this service, and its action selects the
         * matching branch in onStartCommand. Starting the service this way also creates it if it
         * is not running.
         */
        fun enablePolling(context: Context) {
            context.startService(createIntent(context, actionEnablePolling))
        }

        fun disablePolling(context: Context) {
            context.startService(createIntent(context, actionDisablePolling))
        }

        fun addApp(context: Context, packageName: String) {
            val intent = createIntent(context, actionAddApp)
            intent.putExtra(extraAppPackage, packageName)
            context.startService(intent)
        }

        fun removeApp(context: Context, packageName: String) {
            val intent = createIntent(context, actionRemoveApp)
            intent.putExtra(extraAppPackage, packageName)
            context.startService(intent)
        }

        fun notifyMultiWindow(context: Context) {
            context.startService(createIntent(context, actionMultiWindow))
        }

        fun unlockApp(context: Context) {
            context.startService(createIntent(context, actionUnlock))
        }

        /**
         * The explicit component means only AppLockService receives these actions.
         */
        private fun createIntent(context: Context, action: String): Intent {
            return Intent(context, AppLockService::class.java).apply {
                this.action = action
            }
        }
    }
}
