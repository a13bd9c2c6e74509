/*
 * Robolectric tests for the lock settings screen. Each test seeds preferences, opens the activity,
 * clicks entries in the settings list or rows of the choice dialogs, and checks the stored values,
 * summaries, analytics events and the intents sent out. Setup stores a master password and grants
 * usage-stats and overlay access so the screen stays open. Intents sent to AppLockService are
 * handed by hand to one Robolectric service instance, whose polling thread then reads fake usage
 * events; the after hook sends the disable action through the same path so that thread ends.
 * Checks that depend on timing poll the started-service queue with real sleeps.
 */
package com.getkeepsafe.applock.ui.settings.view

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.preference.Preference
import android.widget.ListView
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.receivers.AdminReceiver
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.ui.main.view.AppListActivity
import com.getkeepsafe.applock.ui.signup.ResetPasswordActivity
import com.getkeepsafe.applock.ui.signup.SetPasswordActivity
import com.github.ajalt.reprint.core.Reprint
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppLockSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The package the lock service is told to lock. lockRequestedWithin looks for a SHOW_LOCK
     * intent naming it.
     */
    private val LOCKED = "com.example.locked"
    /**
     * The two installer packages that the uninstall-protection entry adds to and removes from the
     * locked set.
     */
    private val installers = setOf("com.android.packageinstaller", "com.google.android.packageinstaller")

    @Before
    fun setUp() {
        // Set up far enough that ActivityObserver lets the screen stay.
        app.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, "1234").commit()
        // Usage access is granted through app ops for this app's own uid and package, which is how
        // the platform records that grant.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * idleFor advances the paused main looper's clock by 100 ms, so callbacks posted with short
     * delays also run, not only those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun launch(): AppLockSettingsActivity {
        // setup() brings the activity to resumed, and the idle that follows lets the settings
        // fragment's posted work finish.
        val activity = Robolectric.buildActivity(AppLockSettingsActivity::class.java,
                AppLockSettingsActivity.createIntent(app)).setup().get()
        idle()
        return activity
    }

    /**
     * The activity uses the framework fragment manager, which matches the android.preference
     * entries the fragment holds.
     */
    private fun AppLockSettingsActivity.fragment() =
            fragmentManager.findFragmentById(R.id.settings_fragment) as AppLockSettingsFragment

    private fun AppLockSettingsActivity.pref(key: String): Preference? = fragment().findPreference(key)

    /** Clicks the entry's row in the settings list, as a touch does. */
    private fun AppLockSettingsActivity.click(key: String) {
        val list = fragment().view!!.findViewById<ListView>(android.R.id.list)
        // Finds the adapter position that holds that exact Preference object. first() fails the
        // test if the entry is not on screen, such as the fingerprint entry without a sensor.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) === pref(key) }
        // Goes through the ListView's item-click path, which the preference screen uses to
        // dispatch clicks. The row view is not needed, so null is passed.
        list.performItemClick(null, position, 0)
        idle()
    }

    /** Picks a row of the dialog that is showing. */
    private fun chooseInDialog(position: Int) {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Idling first gives the dialog's list time to bind its rows before a view holder is
        // looked up by position.
        idle()
        dialog.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * Null until the first intent for the service arrives. It is then kept, so every later intent
     * goes to the same instance, as with a real started service.
     */
    private var lockService: ServiceController<AppLockService>? = null

    @After
    fun stopPolling() {
        // The lock service's polling thread ends only through the disable action.
        lockService?.let { AppLockService.disablePolling(app); deliverToLockService() }
    }

    /** Hands the intents sent to AppLockService so far to the one running service, as Android would. */
    private fun deliverToLockService() {
        // Drains the started-service queue until nextStartedService returns null. Intents for
        // other services are removed from the queue too and are not seen again.
        generateSequence { shadowOf(app).nextStartedService }
                .filter { it.component?.className == AppLockService::class.java.name }
                .toList()
                .forEach { intent ->
                    val service = lockService ?: Robolectric.buildService(AppLockService::class.java).create()
                    lockService = service
                    service.withIntent(intent).startCommand(0, 1)
                }
    }

    /** Whether the lock service asks for the lock over the locked app within the given time. */
    private fun lockRequestedWithin(ms: Long): Boolean {
        // Waits in real wall-clock time because the service polls on its own thread. The test
        // sleeps in 50 ms steps and rechecks the queue until the time runs out.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Each pass drains the queue until a match is found, so intents examined without a
            // match are gone for any later check.
            if (generateSequence { shadowOf(app).nextStartedService }.any {
                        it.action == "com.getkeepsafe.applock.services.action.SHOW_LOCK" &&
                                it.getStringExtra("com.getkeepsafe.applock.services.extra.APP") == LOCKED }) return true
            Thread.sleep(50)
        }
        return false
    }

    @Test
    fun opensWithItsEntriesAndUpGoesToTheAppList() {
        val activity = launch()

        // The keys are read in screen order, so the assertion also pins the order of the entries.
        val screen = activity.fragment().preferenceScreen
        // No fingerprint sensor here, so that entry is taken off.
        assertEquals(listOf(PreferenceKeys.STEALTH_PATTERN, PreferenceKeys.DEVICE_ADMIN,
                PreferenceKeys.APP_LOCK_DISABLED_UNTIL, PreferenceKeys.NOTIFICATION_ENABLED,
                PreferenceKeys.APP_LOCK_MONITOR_UNINSTALL, PreferenceKeys.LOCK_TYPE, "preferences-reset-password"),
                (0 until screen.preferenceCount).map { screen.getPreference(it).key })
        assertEquals("Notification only", activity.pref(PreferenceKeys.DEVICE_ADMIN)!!.summary)
        assertEquals("Locking is on", activity.pref(PreferenceKeys.APP_LOCK_DISABLED_UNTIL)!!.summary)
        assertEquals("Ask for your PIN before any app is uninstalled",
                activity.pref(PreferenceKeys.APP_LOCK_MONITOR_UNINSTALL)!!.summary)
        // Opening the screen logs a VIEW_PREFERENCES event. events holds name and bundle pairs.
        assertTrue(FirebaseAnalytics.getInstance(app).events.any { it.first == "VIEW_PREFERENCES" })
        // Opening the screen also sends the enable-polling action to the lock service.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }
                .any { it.action == "com.getkeepsafe.applock.services.action.ENABLE_POLLING" })

        // Up starts the app list and finishes this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(AppListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun disablingForThreeHoursKeepsTheLockAwayAndNoneClearsIt() {
        val activity = launch()

        // The deadline is checked against a window, because the click takes real time. It must be
        // at least 3 hours after this timestamp and at most 3 hours after the time read just after
        // the click.
        val before = System.currentTimeMillis()
        activity.click(PreferenceKeys.APP_LOCK_DISABLED_UNTIL)
        // Row 2 is the three-hour choice, as the stored deadline and the "hours" value of 3 in the
        // event confirm.
        chooseInDialog(2)
        val deadline = app.prefs().getLong(PreferenceKeys.APP_LOCK_DISABLED_UNTIL, 0)
        assertTrue(deadline >= before + TimeUnit.HOURS.toMillis(3))
        assertTrue(deadline <= System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3))
        assertTrue(activity.pref(PreferenceKeys.APP_LOCK_DISABLED_UNTIL)!!.summary.startsWith("Locking is off until"))
        assertEquals("3", FirebaseAnalytics.getInstance(app).events
                .single { it.first == "SET_APPLOCK_DISABLE" }.second!!.getString("hours"))

        // A locked app in front is left alone until the deadline.
        AppLockService.addApp(app, LOCKED)
        // Delivers everything queued since launch, including the enable-polling intent. The
        // service is created here and starts polling with LOCKED in its set.
        deliverToLockService()
        // A foreground event for the locked app at the current time, the kind of event the poller
        // answers with a lock request.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(EventBuilder.buildEvent()
                .setPackage(LOCKED).setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build())
        // 700 ms of real time with no SHOW_LOCK shows that the deadline is honoured.
        assertFalse(lockRequestedWithin(700))

        activity.click(PreferenceKeys.APP_LOCK_DISABLED_UNTIL)
        // Row 0 clears the deadline: it is stored as 0 and the summary says locking is on again.
        chooseInDialog(0)
        assertEquals(0L, app.prefs().getLong(PreferenceKeys.APP_LOCK_DISABLED_UNTIL, -1))
        assertEquals("Locking is on", activity.pref(PreferenceKeys.APP_LOCK_DISABLED_UNTIL)!!.summary)
        // With the deadline gone, the same foreground event now brings a lock request. 3000 ms
        // leaves room for the polling interval.
        assertTrue(lockRequestedWithin(3000))
    }

    @Test
    fun deviceAdminChoiceStoresTheNotificationSettingAndAsksForAdmin() {
        val activity = launch()
        // Drops the enable-polling intent sent at launch, so the later check sees only the one
        // sent after this choice.
        shadowOf(app).clearStartedServices()

        activity.click(PreferenceKeys.DEVICE_ADMIN)
        // Row 1 turns the notification setting off and asks the system to add the device admin.
        chooseInDialog(1)

        assertFalse(app.prefs().getBoolean(PreferenceKeys.NOTIFICATION_ENABLED, true))
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        assertEquals(ComponentName(app, AdminReceiver::class.java),
                request.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        assertEquals("Device admin only", activity.pref(PreferenceKeys.DEVICE_ADMIN)!!.summary)
        assertEquals("com.getkeepsafe.applock.services.action.ENABLE_POLLING", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun notificationEntryWorksWithAdminAndNotificationOnlyRemovesAdmin() {
        val admin = ComponentName(app, AdminReceiver::class.java)
        val policy = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        // Admin is already active and the notification is off before launch, so the screen opens
        // in admin-only mode.
        policy.setActiveAdmin(admin)
        app.prefs().edit().putBoolean(PreferenceKeys.NOTIFICATION_ENABLED, false).commit()
        val activity = launch()
        assertEquals("Device admin only", activity.pref(PreferenceKeys.DEVICE_ADMIN)!!.summary)
        // With admin active, the notification entry can be toggled.
        assertTrue(activity.pref(PreferenceKeys.NOTIFICATION_ENABLED)!!.isEnabled)

        activity.click(PreferenceKeys.NOTIFICATION_ENABLED)
        assertTrue(app.prefs().getBoolean(PreferenceKeys.NOTIFICATION_ENABLED, false))
        assertEquals("Notification and device admin", activity.pref(PreferenceKeys.DEVICE_ADMIN)!!.summary)

        activity.click(PreferenceKeys.DEVICE_ADMIN)
        // Row 0, notification only, removes the admin directly and starts no activity.
        chooseInDialog(0)

        assertFalse(app.getSystemService(DevicePolicyManager::class.java).isAdminActive(admin))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Notification only", activity.pref(PreferenceKeys.DEVICE_ADMIN)!!.summary)
        // Without admin the notification always shows, so its entry is turned off.
        assertFalse(activity.pref(PreferenceKeys.NOTIFICATION_ENABLED)!!.isEnabled)
    }

    @Test
    fun uninstallProtectionLocksAndUnlocksTheInstallers() {
        // A package that is locked before the switch, used to show it is kept while the installers
        // are added and removed.
        AppLockSettings.addMonitoredPackage(app, "com.example.mail")
        val activity = launch()

        // Delivering the queued intents before the stored set is read lets any change made through
        // the lock service land first.
        activity.click(PreferenceKeys.APP_LOCK_MONITOR_UNINSTALL)
        deliverToLockService()
        assertEquals(installers + "com.example.mail", AppLockSettings.getPackageNames(app))
        assertTrue(app.prefs().getBoolean(PreferenceKeys.APP_LOCK_MONITOR_UNINSTALL, false))

        activity.click(PreferenceKeys.APP_LOCK_MONITOR_UNINSTALL)
        deliverToLockService()
        // Turning protection off removes only the installers; the other locked package stays.
        assertEquals(setOf("com.example.mail"), AppLockSettings.getPackageNames(app))
        assertFalse(app.prefs().getBoolean(PreferenceKeys.APP_LOCK_MONITOR_UNINSTALL, true))
    }

    @Test
    fun fingerprintEntryShowsWithASensorAndStoresTheChoice() {
        // Reports a sensor with an enrolled fingerprint, so the fingerprint entry stays on screen
        // and can be clicked.
        Reprint.setSensor(hardwarePresent = true, fingerprintRegistered = true)
        val activity = launch()

        activity.click(PreferenceKeys.FINGERPRINT_UNLOCK_ENABLED)

        assertTrue(app.prefs().getBoolean(PreferenceKeys.FINGERPRINT_UNLOCK_ENABLED, false))
        val event = FirebaseAnalytics.getInstance(app).events.single { it.first == "TOGGLE_USE_FINGERPRINT_UNLOCK" }.second!!
        assertEquals("true", event.getString("enabled"))
        assertEquals("settings", event.getString("from"))
    }

    @Test
    fun hideEntryStoresStealthMode() {
        // With this password, unlike the digit one from setUp, the summary speaks of a pattern.
        app.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, "abc").commit()
        val activity = launch()
        assertEquals("Don't show your pattern on the lock screen as you enter it",
                activity.pref(PreferenceKeys.STEALTH_PATTERN)!!.summary)

        // Each click toggles the stored flag, from off to on and then back.
        activity.click(PreferenceKeys.STEALTH_PATTERN)
        assertTrue(app.prefs().getBoolean(PreferenceKeys.STEALTH_PATTERN, false))
        activity.click(PreferenceKeys.STEALTH_PATTERN)
        assertFalse(app.prefs().getBoolean(PreferenceKeys.STEALTH_PATTERN, true))
    }

    @Test
    fun passwordEntriesOpenTheChangeAndResetScreens() {
        val activity = launch()
        assertEquals("Set a new PIN", activity.pref(PreferenceKeys.LOCK_TYPE)!!.summary)

        activity.click(PreferenceKeys.LOCK_TYPE)
        val change = shadowOf(activity).nextStartedActivity
        assertEquals(SetPasswordActivity::class.java.name, change.component!!.className)
        // The change screen is opened with ARG_MODE 1. Since the read default is 0, this also
        // shows the extra was set.
        assertEquals(1, change.getIntExtra("ARG_MODE", 0))

        activity.click("preferences-reset-password")
        val reset = shadowOf(activity).nextStartedActivity
        assertEquals(ResetPasswordActivity::class.java.name, reset.component!!.className)
        // The reset screen is opened without FLAG_ACTIVITY_CLEAR_TASK, so the task below it is
        // kept.
        assertEquals(0, reset.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
