/*
 * Drives AppListActivity, whose pager holds ALL, LOCKED and UNLOCKED tabs of launcher apps. It
 * covers locking and unlocking, search, disabling, popular-app grouping and the feedback cards.
 * setUp makes the io scheduler immediate and routes the computation scheduler to a TestScheduler,
 * so delays only pass when idle() advances it. Lock changes reach AppLockService as intents, and
 * tests run the service themselves to see the stored set change.
 */
package com.getkeepsafe.applock.ui.main

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceFiles
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.main.adapter.AppLockItem
import com.getkeepsafe.applock.ui.main.model.AppInfo
import com.getkeepsafe.applock.ui.main.model.ListType
import com.getkeepsafe.applock.ui.main.view.AppListActivity
import com.getkeepsafe.applock.ui.main.view.AppListFragment
import com.getkeepsafe.applock.ui.main.view.TabPagerAdapter
import com.getkeepsafe.applock.util2.DashboardCards
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import rx.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppListActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Virtual clock for computation-scheduler delays; time moves only when idle() advances it.
     */
    private val clock = TestScheduler()
    /**
     * Set by launch(); every helper below reads from it.
     */
    private lateinit var activity: AppListActivity

    @Before
    fun setUp() {
        // The app list is read on the io scheduler: run it in place. Delays wait for the test's clock.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        RxJavaHooks.setOnComputationScheduler { clock }
        // Set up as after the first run, and just unlocked: no redirect, no lock screen.
        app.prefs().edit().putString(PreferenceKeys.MASTER_PASSWORD, "1234").commit()
        shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        BaseActivity.releaseLock()
        // The feedback card has its own test.
        DashboardCards.FEEDBACK.dismiss(app)
    }

    @After
    fun tearDown() {
        RxJavaHooks.reset()
    }

    /**
     * Installs a package with one activity and a launcher intent filter, so it resolves as a
     * launcher entry. Its label comes from nonLocalizedLabel.
     */
    private fun install(pkg: String, label: String) {
        val info = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.Main"
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info.applicationInfo })
        pm.addOrUpdateActivity(info)
        pm.addIntentFilterForActivity(ComponentName(pkg, info.name),
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Advances the Rx clock and the main looper by the same number of milliseconds, so a pending
     * delay on either side runs. The default is 20 ms.
     */
    private fun idle(ms: Long = 20) {
        clock.advanceTimeBy(ms, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun launch() {
        activity = Robolectric.buildActivity(AppListActivity::class.java, AppListActivity.createIntent(app)).setup().get()
        // Show the LOCKED page, so the pager builds all three.
        pager().currentItem = 1
        idle()
    }

    private fun pager() = activity.findViewById<android.support.v4.view.ViewPager>(R.id.viewpager)

    /**
     * Finds a tab's fragment by the list type stored in its arguments, then returns its
     * RecyclerView. Throws unless exactly one such fragment exists.
     */
    private fun list(type: ListType) = activity.supportFragmentManager.fragments.filterIsInstance<AppListFragment>()
            .single { it.arguments!!.getString("bundle-args-list-type") == type.name }
            .view!!.findViewById<RecyclerView>(R.id.app_list)

    /** The rows of a tab: app labels, other items by their class. */
    private fun rows(type: ListType) = (list(type).adapter as com.github.ajalt.a.a_2<*>).d()
            .map { (it as? AppLockItem)?.info?.label ?: it.javaClass.simpleName }

    /**
     * Clicks the first button with the given id whose text equals label, searching only the
     * laid-out children of the tab's list, then idles. Throws if none matches.
     */
    private fun tap(type: ListType, label: String, button: Int = R.id.item_button) {
        val list = list(type)
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<Button>(button) }
                .first { it.text == label }.performClick()
        idle()
    }

    /**
     * Installed out of alphabetical order, so a sorted result proves the list sorts by label.
     */
    private fun installThree() {
        install("com.example.charlie", "Charlie")
        install("com.example.alpha", "Alpha")
        install("com.example.bravo", "Bravo")
    }

    @Test
    fun listsInstalledAppsInTheThreeTabs() {
        installThree()
        // Bravo is locked before launch, so it starts in LOCKED and the other two start in
        // UNLOCKED.
        AppLockSettings.setPackageNames(app, setOf("com.example.bravo"))
        launch()

        assertEquals(listOf("All", "Locked", "Unlocked"), (0..2).map { pager().adapter!!.getPageTitle(it) })
        // Sorted by label; this app itself is not listed.
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), rows(ListType.ALL))
        assertEquals(listOf("Bravo"), rows(ListType.LOCKED))
        assertEquals(listOf("Alpha", "Charlie"), rows(ListType.UNLOCKED))
    }

    @Test
    fun lockingFromAllReachesTheServiceAndShowsInLocked() {
        installThree()
        launch()

        // Tapping an unlocked app in ALL locks it, and LOCKED and UNLOCKED update at once.
        tap(ListType.ALL, "Charlie")

        assertEquals(listOf("Charlie"), rows(ListType.LOCKED))
        assertEquals(listOf("Alpha", "Bravo"), rows(ListType.UNLOCKED))
        val intent = shadowOf(app).nextStartedService
        assertEquals(AppLockService::class.java.name, intent.component!!.className)
        // The stored set changes only when the service handles the captured intent, which
        // startCommand does here.
        Robolectric.buildService(AppLockService::class.java, intent).create().startCommand(0, 1)
        assertEquals(setOf("com.example.charlie"), AppLockSettings.getPackageNames(app))
    }

    @Test
    fun unlockingFromLockedRemovesItThereAfterTheDelay() {
        installThree()
        AppLockSettings.setPackageNames(app, setOf("com.example.alpha", "com.example.bravo"))
        launch()

        // Unlocking from LOCKED keeps the row in place until 200 ms of virtual time pass. The row
        // then moves to UNLOCKED, and the service again applies the change to the stored set.
        tap(ListType.LOCKED, "Alpha")
        assertEquals(listOf("Alpha", "Bravo"), rows(ListType.LOCKED))
        idle(200)

        assertEquals(listOf("Bravo"), rows(ListType.LOCKED))
        assertEquals(listOf("Alpha", "Charlie"), rows(ListType.UNLOCKED))
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(AppLockService::class.java, intent).create().startCommand(0, 1)
        assertEquals(setOf("com.example.bravo"), AppLockSettings.getPackageNames(app))
    }

    @Test
    fun theTabAdapterTracksThePagesThatAreShownAfterSwipes() {
        launch()
        // Jumps to pages 0, 2 and 0 without smooth scrolling. The adapter must end up tracking
        // only ALL and LOCKED, so UNLOCKED is dropped once page 0 is shown again.
        for (page in listOf(0, 2, 0)) {
            pager().setCurrentItem(page, false)
            idle()
        }
        val tracked = (pager().adapter as TabPagerAdapter<*>).fragments.map { it.arguments!!.getString("bundle-args-list-type") }
        assertEquals(setOf(ListType.ALL.name, ListType.LOCKED.name), tracked.toSet())
    }

    @Test
    fun searchFiltersEveryTabByFuzzyLabelAndAnEmptyQueryRestores() {
        installThree()
        AppLockSettings.setPackageNames(app, setOf("com.example.alpha"))
        launch()

        shadowOf(activity).clickMenuItem(R.id.search)
        val search = activity.findViewById<EditText>(R.id.search_text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.search_layout).visibility)
        // The fuzzy match "ha" fits Alpha and Charlie, each having an h with an a after it, but
        // not Bravo. Each tab filters its own list.
        search.setText("ha")
        idle()
        assertEquals(listOf("Alpha", "Charlie"), rows(ListType.ALL))
        assertEquals(listOf("Alpha"), rows(ListType.LOCKED))
        assertEquals(listOf("Charlie"), rows(ListType.UNLOCKED))

        // Clearing empties the field and restores every row.
        activity.findViewById<View>(R.id.search_clear).performClick()
        idle()
        assertEquals("", search.text.toString())
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), rows(ListType.ALL))

        search.setText("xyz")
        // Closing with a query still typed hides the bar once 300 ms of virtual time pass. It also
        // drops the filter, so UNLOCKED shows Bravo and Charlie again.
        activity.findViewById<View>(R.id.search_close).performClick()
        idle(300)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.search_layout).visibility)
        assertEquals(listOf("Bravo", "Charlie"), rows(ListType.UNLOCKED))
    }

    @Test
    fun disableThenEnable() {
        launch()
        val banner = activity.findViewById<View>(R.id.disabled_view)
        val tabs = activity.findViewById<View>(R.id.tab_layout)

        // Disabling writes APP_LOCK_DISABLED, tells the service to stop polling, and swaps the
        // tabs for the banner. Enabling reverses each of these within 600 ms of virtual time.
        shadowOf(activity).clickMenuItem(R.id.disable)
        idle(100)
        assertTrue(app.prefs().getBoolean(PreferenceKeys.APP_LOCK_DISABLED, false))
        assertEquals("com.getkeepsafe.applock.services.action.DISABLE_POLLING", shadowOf(app).nextStartedService.action)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(View.GONE, tabs.visibility)

        activity.findViewById<View>(R.id.enable).performClick()
        idle(600)
        assertFalse(app.prefs().getBoolean(PreferenceKeys.APP_LOCK_DISABLED, true))
        assertEquals("com.getkeepsafe.applock.services.action.ENABLE_POLLING", shadowOf(app).nextStartedService.action)
        assertEquals(View.GONE, banner.visibility)
        assertEquals(View.VISIBLE, tabs.visibility)
    }

    @Test
    fun oneInstallerPackageInTheLockedSetBringsTheOther() {
        // Only one of the two installer packages is locked; launch completes the pair in the
        // stored set.
        AppLockSettings.setPackageNames(app, setOf("com.example.alpha", "com.android.packageinstaller"))
        launch()
        assertEquals(setOf("com.example.alpha", "com.android.packageinstaller", "com.google.android.packageinstaller"),
                AppLockSettings.getPackageNames(app))
    }

    @Test
    fun popularAppsAreGroupedOnlyWhenMoreThanThree() {
        install("com.whatsapp", "WhatsApp")
        install("com.facebook.orca", "Messenger")
        install("com.android.settings", "Settings")
        install("com.example.alpha", "Alpha")
        // Three popular packages plus Alpha stay below the grouping threshold, so ALL is one flat
        // list sorted by label.
        launch()
        assertEquals(listOf("Alpha", "Messenger", "Settings", "WhatsApp"), rows(ListType.ALL))

        // A fourth popular app arrives: the list reloads and is grouped.
        install("com.instagram.android", "Instagram")
        // The package-added broadcast makes the open list reload.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.instagram.android")))
        idle()
        // With four popular packages, ALL shows a header, those four in popularity order rather
        // than by label, a second header, then the rest. UNLOCKED stays flat and sorted.
        assertEquals(listOf("SectionHeaderItem", "WhatsApp", "Messenger", "Instagram", "Settings",
                "SectionHeaderItem", "Alpha"), rows(ListType.ALL))
        assertEquals(listOf("Alpha", "Instagram", "Messenger", "Settings", "WhatsApp"), rows(ListType.UNLOCKED))
    }

    @Test
    fun feedbackCardLeadsToTheRateCardOrTheDeclineCard() {
        // Clearing the hints file undoes setUp's dismissal, so the feedback prompt heads the ALL
        // tab.
        app.prefs(PreferenceFiles.HINTS_FILE).edit().clear().commit()
        installThree()
        launch()
        assertEquals(listOf("FeedbackPromptItem", "Alpha", "Bravo", "Charlie"), rows(ListType.ALL))

        // Yes on the prompt replaces it with the rate card and marks the feedback card as not to
        // show again.
        tap(ListType.ALL, app.getString(R.string.feedback_prompt_yes), R.id.button_yes)
        assertEquals(listOf("FeedbackRateItem", "Alpha", "Bravo", "Charlie"), rows(ListType.ALL))
        assertFalse(DashboardCards.FEEDBACK.shouldShow(app))
        // Rate yes opens this app's store page and leaves the card in place. Rate no then replaces
        // it with the decline card.
        tap(ListType.ALL, app.getString(R.string.feedback_rate_yes), R.id.button_yes)
        assertEquals(Uri.parse("market://details?id=com.getkeepsafe.applock"), shadowOf(app).nextStartedActivity.data)
        tap(ListType.ALL, app.getString(R.string.feedback_rate_no), R.id.button_no)
        assertEquals(listOf("FeedbackDeclineItem", "Alpha", "Bravo", "Charlie"), rows(ListType.ALL))

        // The prompt's "no" (the prompt shown again as the debug entry does).
        activity.supportFragmentManager.fragments.filterIsInstance<AppListFragment>()[0].showFeedbackHint()
        idle()
        // The prompt's no also leads to a decline card, stacked above the one already shown,
        // giving two.
        tap(ListType.ALL, app.getString(R.string.feedback_prompt_no), R.id.button_no)
        assertEquals(listOf("FeedbackDeclineItem", "FeedbackDeclineItem", "Alpha", "Bravo", "Charlie"), rows(ListType.ALL))
    }

    @Test
    fun listTypeRules() {
        // Built with no resolve info; the second argument is the locked flag.
        val locked = AppInfo(null, true, "Locked")
        val unlocked = AppInfo(null, false, "Unlocked")
        assertTrue(ListType.ALL.includes(locked) && ListType.ALL.includes(unlocked))
        assertTrue(ListType.LOCKED.includes(locked) && !ListType.LOCKED.includes(unlocked))
        assertTrue(ListType.UNLOCKED.includes(unlocked) && !ListType.UNLOCKED.includes(locked))
        // A tab toggles only items it would include. ALL accepts an unlocked item, LOCKED refuses
        // an unlocked one, and UNLOCKED refuses a locked one.
        assertTrue(ListType.ALL.allowsToggle(unlocked))
        assertFalse(ListType.LOCKED.allowsToggle(unlocked))
        assertFalse(ListType.UNLOCKED.allowsToggle(locked))
    }
}
