/*
 * Robolectric tests of the lock pipeline. The polling AppLockService watches usage events and asks
 * AppLockOverlayService to show the lock over a locked app; the overlay takes the lock down on the
 * right PIN or when the app leaves the front. Robolectric records startService calls instead of
 * running them. So each test starts from setUpDevice, queues foreground changes with bringToFront,
 * waits for intents with nextIntentFor and hands them to services itself. Every created service
 * goes into services so tearDown can stop polling and destroy them. The top-level helpers are
 * shared with LockDeciderTest.
 */
package com.getkeepsafe.applock.services

import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper.getMainLooper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.PreferenceFiles
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.switchboard.AdExperiment
import com.getkeepsafe.applock.ui.base.InvisibleActivity
import com.getkeepsafe.applock.ui.billing.PurchaseActivity
import com.getkeepsafe.applock.ui.signup.ResetPasswordActivity
import com.getkeepsafe.applock.ui.signup.SetPasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/**
 * Package name of the app the tests lock; setUpDevice installs it with the label the lock screen
 * shows.
 */
internal const val LOCKED = "com.example.locked"

/** A device where LOCKED is installed, the master PIN is 1234 and the app may draw overlays. */
internal fun setUpDevice() {
    val app = RuntimeEnvironment.getApplication()
    // commit, not apply, so the PIN is stored before any service reads it.
    app.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, "1234").commit()
    // Reports the draw-over-other-apps permission as granted to the code under test.
    ShadowSettings.setCanDrawOverlays(true)
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = LOCKED
        // The first test reads this label back as the content description of the lock view's icon.
        applicationInfo = ApplicationInfo().apply { packageName = LOCKED; nonLocalizedLabel = "Locked App" }
    })
}

/** Runs an overlay-service intent the way Android would, on a new service. */
internal fun runOverlay(intent: Intent): ServiceController<AppLockOverlayService> =
        Robolectric.buildService(AppLockOverlayService::class.java, intent).create().startCommand(0, 1)

/**
 * Windows the service added through its WindowManager, as recorded by Robolectric; the list is
 * empty once the lock is removed.
 */
internal fun lockViews(service: Service) =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

@RunWith(RobolectricTestRunner::class)
class AppLockServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every created controller, so tearDown destroys them even when a test fails midway.
     */
    private val services = mutableListOf<ServiceController<*>>()
    /**
     * The single AppLockService instance; later intents go to it rather than to a new service.
     */
    private var lockService: ServiceController<AppLockService>? = null

    @Before
    fun setUp() = setUpDevice()

    @After
    fun tearDown() {
        // The disable action ends the polling thread before the services are destroyed.
        AppLockService.disablePolling(app)
        // disablePolling only starts an intent. It takes effect when that intent is delivered here
        // to the running service, if a test created one.
        lockService?.withIntent(shadowOf(app).allStartedServices.last())?.startCommand(0, 99)
        services.forEach { it.destroy() }
    }

    /**
     * Adds a MOVE_TO_FOREGROUND usage event stamped now, which the polling thread then sees as the
     * new foreground app.
     */
    private fun bringToFront(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(System.currentTimeMillis())
                    .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build())

    /** Waits for the polling thread (or a receiver) to start the given service; skips others. */
    private fun nextIntentFor(cls: Class<*>, timeoutMs: Long = 3000): Intent? {
        // Idles the main looper and drains the started-service queue until the deadline. Intents
        // for other classes are taken off the queue and lost.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService
            // An empty queue sleeps 50 ms so the background polling thread can run before the next
            // check.
            if (intent == null) Thread.sleep(50) else if (intent.component?.className == cls.name) return intent
        }
        // A null after the timeout is what the negative tests assert, for example 500 or 700 ms
        // with no overlay intent.
        return null
    }

    /** Delivers the app's last started AppLockService intent to the one running service. */
    private fun deliverToLockService(): AppLockService {
        val intent = nextIntentFor(AppLockService::class.java) ?: throw AssertionError("no AppLockService intent")
        // The first call builds, creates and records the service; later calls reuse it, matching
        // Android's single instance per service class.
        val controller = lockService?.withIntent(intent)
                ?: Robolectric.buildService(AppLockService::class.java, intent).create().also { lockService = it; services.add(it) }
        // startCommand runs onStartCommand with the intent, and get returns the service instance.
        return controller.startCommand(0, 1).get()
    }

    private fun lockOverLockedApp(): ServiceController<AppLockOverlayService> {
        // The order matters. Adding the app starts an intent, and delivering it starts polling.
        // LOCKED then comes to the front, so a poll emits the overlay intent, which is run on a
        // new overlay service.
        AppLockService.addApp(app, LOCKED)
        deliverToLockService()
        bringToFront(LOCKED)
        val overlay = runOverlay(nextIntentFor(AppLockOverlayService::class.java)!!)
        services.add(overlay)
        // Runs what the overlay posted to the main looper while showing the lock.
        shadowOf(getMainLooper()).idle()
        return overlay
    }

    @Test
    fun lockComesUpOverTheLockedAppAndTheRightPinTakesItDown() {
        val overlay = lockOverLockedApp()
        val lockView = lockViews(overlay.get()).single()
        assertTrue(AppLockOverlayService.isServiceRunning)
        assertEquals("Locked App", lockView.findViewById<ImageView>(R.id.icon).contentDescription)
        // Showing the lock also starts InvisibleActivity.
        assertEquals(InvisibleActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Tapping 1, 2, 3 and 4 enters the PIN stored by setUpDevice.
        listOf(R.id.one, R.id.two, R.id.three, R.id.four).forEach { lockView.findViewById<View>(it).performClick() }
        // Advances the looper clock by one second so work the overlay posts with a delay inside
        // that second runs before the checks.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS)

        assertTrue(lockViews(overlay.get()).isEmpty())
        assertFalse(AppLockOverlayService.isServiceRunning)
        // The unlock time is stored per package in APPS_UNLOCK_FILE;
        // pinTimeoutSkipsARelockInsideItsWindow works with the same entry.
        assertTrue(app.prefs(PreferenceFiles.APPS_UNLOCK_FILE).getLong(LOCKED, 0) > 0)
        // After an unlock, the last broadcast sent carries InvisibleActivity's action.
        assertEquals(InvisibleActivity.action, shadowOf(app).broadcastIntents.last().action)
        // Still in the unlocked app: no second lock.
        assertNull(nextIntentFor(AppLockOverlayService::class.java, 500))
    }

    @Test
    fun lockScreenMenuOpensResetAndPurchase() {
        val overlay = lockOverLockedApp()
        // Drops the InvisibleActivity launch made by showing the lock, so nextStartedActivity sees
        // only the menu's launches.
        shadowOf(app).clearNextStartedActivities()
        val screen = lockViews(overlay.get()).single()
        app.prefs().edit().putInt(PreferenceKeys.ADS_EXPERIMENT_COHORT, AdExperiment.COHORT_TREATMENT_A).commit()
        for ((item, screenClass) in listOf(R.id.menu_reset_password to ResetPasswordActivity::class.java,
                R.id.menu_remove_ads to PurchaseActivity::class.java)) {
            screen.findViewById<View>(R.id.menu_button).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            // Fires the popup's click listener with that item, as a tap on it would.
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
            assertEquals(screenClass.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun leavingTheLockedAppTakesTheLockDown() {
        val overlay = lockOverLockedApp()
        bringToFront("com.example.other")
        // The overlay intent raised by the other app coming to the front goes to the same running
        // overlay service.
        overlay.withIntent(nextIntentFor(AppLockOverlayService::class.java)!!).startCommand(0, 2)

        assertTrue(lockViews(overlay.get()).isEmpty())
        assertFalse(AppLockOverlayService.isServiceRunning)
    }

    @Test
    fun coveringActivityClosesWhenTheLockIsAlreadyDown() {
        // No lock has been shown in this test, so the activity must finish itself right after
        // starting.
        val activity = Robolectric.buildActivity(InvisibleActivity::class.java).setup().get()
        shadowOf(getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutMasterPasswordTheLockOpensSetUp() {
        // With no master password stored, a locked app in front leads to the set-up screen instead
        // of an overlay.
        app.prefs().edit().remove(PreferenceKeys.MASTER_PASSWORD).commit()
        AppLockService.addApp(app, LOCKED)
        deliverToLockService()
        bringToFront(LOCKED)

        val end = System.currentTimeMillis() + 3000
        // Launches come from the polling thread, so this waits up to 3 s. It peeks, so the launch
        // stays queued for the assertion.
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(SetPasswordActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun screenOffStopsPollingUntilScreenOn() {
        AppLockService.addApp(app, LOCKED)
        deliverToLockService()

        // The screen-off broadcast stores its time and makes the app start AppLockService again,
        // and that intent is delivered next.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(getMainLooper()).idle()
        assertTrue(app.prefs().getLong(PreferenceKeys.LAST_SCREEN_OFF_TIME, 0) > 0)
        deliverToLockService()
        // Clears earlier intents so only ones started from here on count.
        shadowOf(app).clearStartedServices()

        bringToFront(LOCKED)
        // While the screen is off, a locked app in front brings no overlay intent within 700 ms.
        assertNull(nextIntentFor(AppLockOverlayService::class.java, 700))

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Screen-on also results in an AppLockService intent, which has to be delivered before
        // polling raises the overlay.
        deliverToLockService()
        assertNotNull(nextIntentFor(AppLockOverlayService::class.java))
    }

    @Test
    fun destroyedServiceStopsPolling() {
        AppLockService.addApp(app, LOCKED)
        deliverToLockService()
        // Removed from services first, so tearDown does not destroy it a second time.
        services.remove(lockService!!)
        lockService!!.destroy()
        lockService = null
        shadowOf(app).clearStartedServices()

        bringToFront(LOCKED)
        assertNull(nextIntentFor(AppLockOverlayService::class.java, 700))
    }

    @Test
    fun pinTimeoutSkipsARelockInsideItsWindow() {
        val unlocks = app.prefs(PreferenceFiles.APPS_UNLOCK_FILE)
        val now = System.currentTimeMillis()
        // With THIRTY_SECONDS, an unlock 10 s ago is inside the window and showLock starts
        // nothing. An unlock 40 s ago is outside it, and the overlay service is started.
        app.prefs().edit().putString(PreferenceKeys.PIN_TIMEOUT, "THIRTY_SECONDS").commit()

        unlocks.edit().putLong(LOCKED, now - 10_000).commit()
        AppLockOverlayService.showLock(app, LOCKED)
        assertNull(shadowOf(app).nextStartedService)
        unlocks.edit().putLong(LOCKED, now - 40_000).commit()
        AppLockOverlayService.showLock(app, LOCKED)
        assertNotNull(shadowOf(app).nextStartedService)

        // SCREEN_OFF: unlocked until the screen next goes off.
        app.prefs().edit().putString(PreferenceKeys.PIN_TIMEOUT, "SCREEN_OFF")
                .putLong(PreferenceKeys.LAST_SCREEN_OFF_TIME, now - 60_000).commit()
        // The stored unlock, 40 s ago, is later than a screen-off 60 s ago, so there is no lock.
        // Moving the screen-off time to now puts the unlock before it, and the lock starts.
        AppLockOverlayService.showLock(app, LOCKED)
        assertNull(shadowOf(app).nextStartedService)
        app.prefs().edit().putLong(PreferenceKeys.LAST_SCREEN_OFF_TIME, now).commit()
        AppLockOverlayService.showLock(app, LOCKED)
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun notificationCountIgnoresInstallerPackages() {
        // With only an installer package locked, the service posts no foreground notification.
        // Adding LOCKED makes it post one titled App Lock is on.
        AppLockService.addApp(app, "com.android.packageinstaller")
        val service = deliverToLockService()
        assertNull(shadowOf(service).lastForegroundNotification)

        AppLockService.addApp(app, LOCKED)
        deliverToLockService()
        // The title is read from the notification extras under the android.title key.
        assertEquals("App Lock is on", shadowOf(service).lastForegroundNotification
                .extras.getString("android.title"))
    }
}
