/*
 * Shows the app list screen: three tabs of app lists, all driven by one presenter, plus a search
 * bar that opens with a reveal animation and a banner shown while locking is turned off. onCreate
 * starts the presenter load, builds the pager, tabs and search, restores the disabled state from
 * preferences, and migrates the saved package set. The APP_LOCK_DISABLED preference is the shared
 * state: onCreate and onCreateOptionsMenu each read it, and the enable and disable paths write it,
 * switch service polling and animate the scrim, banner, tabs and menu icons. Between onResume and
 * onPause, each package change reloads the presenter.
 */
package com.getkeepsafe.applock.ui.main.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.billing.BillingHelper
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.animation2.PiecewiseInterpolator
import com.getkeepsafe.applock.ui.main.model.AppListPresenter
import com.getkeepsafe.applock.ui.main.model.ListType
import com.getkeepsafe.applock.ui.main.model.PackageChangeReceiver
import com.getkeepsafe.applock.ui.common.setup.ActivityObserver
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.help.HelpActivity
import com.getkeepsafe.applock.ui.settings.view.AppLockSettingsActivity
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.util.getDrawable
import com.getkeepsafe.applock.util.getCenter
import com.getkeepsafe.applock.util.inputMethodManager
import com.getkeepsafe.applock.util.setOnTextChanged
import com.getkeepsafe.applock.util2.AppPackages
import com.getkeepsafe.applock.util2.PlayStoreLinks
import com.getkeepsafe.applock.util2.dpToPx
import kotlinx.android.synthetic.main.activity_app_list.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * getAppRepo hands out the same presenter that search text and the package receiver drive, so
 * every consumer of the repo sees one shared data source.
 */
class AppListActivity : BaseActivity(), TabLayout.OnTabSelectedListener,
        AppRepoSupplier, TabPagerAdapter.OnFirstItemListener {
    /**
     * Both items stay null until onCreateOptionsMenu runs, so the ?. calls in disableMenuItems and
     * enableMenuItems do nothing before the menu exists.
     */
    private var searchItem: MenuItem? = null
    private var disableItem: MenuItem? = null
    val analytics by lazy { App.requireGlobals().analytics }
    /**
     * Lazy, so the adapter exists only once; setupPager fills it a single time.
     */
    private val adapter: TabPagerAdapter<AppListFragment> by lazy {
        TabPagerAdapter<AppListFragment>(supportFragmentManager)
    }
    private val presenter by lazy { AppListPresenter(this, analytics) }
    /**
     * Each package change event triggers a full presenter reload.
     */
    private val packageReceiver by lazy { PackageChangeReceiver { presenter.load() } }
    val cashier by lazy { BillingHelper.createBillingClient(this) }
    /**
     * Set in openSearch and reused by the close button, so the bar collapses back to the point it
     * grew from; it stays (0,0) until the search is first opened.
     */
    private var searchOrigin: Point = Point()

    companion object Launcher {
        // SINGLE_TOP with REORDER_TO_FRONT brings a running instance forward instead of stacking a
        // second copy.
        fun createIntent(context: Context) = Intent(context, AppListActivity::class.java)
                .apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT }
    }

    override fun getAppRepo() = presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_app_list)

        // The load starts before the pager and its fragments are attached.
        presenter.load()

        setSupportActionBar(toolbar)

        setupPager()
        setupTabs()
        setupSearch()

        // The bar stays hidden until openSearch reveals it; closing it sets GONE instead.
        search_layout.visibility = View.INVISIBLE

        // The disabled state is restored here without animation: the banner is shown and the tabs
        // are hidden. The menu does not exist yet, so its items are handled in
        // onCreateOptionsMenu.
        if (prefs().getBooleanPref(PreferenceKeys.APP_LOCK_DISABLED)) {
            disabled_view.visibility = View.VISIBLE
            tab_layout.visibility = View.GONE
        }

        App.requireGlobals().billingProductCache.refreshInventory(cashier)

        // If exactly one of the installer packages is in the set, add all of them
        val newPackages = AppLockSettings.getPackageNames(this).toMutableSet()
        // Example: installers {A,B,C} and a saved set {A,X} share one element, so the set becomes
        // {A,X,B,C}. With zero or two or more shared elements the saved set is left unchanged.
        val migrationNeeded = newPackages.intersect(AppPackages.getInstallerPackages()).size == 1
        if (migrationNeeded) {
            newPackages.addAll(AppPackages.getInstallerPackages())
            AppLockSettings.setPackageNames(this, newPackages)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cashier.b()
    }

    override fun onFirstItemAdded() {
    }

    private fun setupPager() {
        // The empty check keeps the three tabs from being added twice. Each lambda builds its
        // fragment only when the adapter asks for it.
        if (adapter.fragments.isEmpty()) {
            adapter.addFragments(
                    ListType.ALL.getTitle(this) to { AppListFragment.newInstance(ListType.ALL) },
                    ListType.LOCKED.getTitle(this) to { AppListFragment.newInstance(ListType.LOCKED) },
                    ListType.UNLOCKED.getTitle(this) to { AppListFragment.newInstance(ListType.UNLOCKED) })
            viewpager.adapter = adapter
        }
    }

    private fun setupTabs() {
        // The tabs take their titles from the adapter, and this activity listens so it can move
        // the pager when a tab is picked.
        tab_layout.setupWithViewPager(viewpager)
        tab_layout.addOnTabSelectedListener(this)
    }

    private fun setupSearch() {
        search_clear.setOnClickListener { clearSearchText() }

        // Every edit sends the whole current text to the presenter. Empty text hides the clear
        // button and searches for "".
        search_text.setOnTextChanged {
            search_clear.visibility = if (it.isEmpty()) View.INVISIBLE else View.VISIBLE
            presenter.search(it.toString())
        }

        search_close.setOnClickListener {
            // Cleanup waits for the collapse to end. Clearing the text fires the listener above,
            // so the presenter is searched with "" and the lists reset once the bar has shrunk.
            search_layout.createHideAnimator(searchOrigin.x, searchOrigin.y)
                    .apply {
                        duration = 200
                        interpolator = DecelerateInterpolator()
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator?) {
                                clearSearchText()
                                search_text.clearFocus()
                                inputMethodManager.hideSoftInputFromWindow(
                                        search_text.windowToken, 0)
                                search_layout.visibility = View.GONE
                            }
                        })
                        start()
                    }
        }

        enable.setOnClickListener {
            enableAppLock()
        }
    }

    override fun onResume() {
        // The view event is tracked only when redirectIfIncomplete returns false.
        if (!ActivityObserver.redirectIfIncomplete(this)) {
            analytics.trackEvent("VIEW_APP_LOCK")
        }

        super.onResume()

        // Registered here and unregistered in onPause, so package changes made while the screen is
        // paused do not reload the list.
        packageReceiver.register(this)
    }

    override fun onPause() {
        super.onPause()

        try {
            unregisterReceiver(packageReceiver)
        } catch (ex: IllegalArgumentException) {
            // Was never registered in the first place
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_app_list, menu)

        // The hide_pictures entry is removed whenever PlayStoreLinks.isDefaultAppInstalled returns
        // true.
        if (PlayStoreLinks.isDefaultAppInstalled(this)) {
            menu.removeItem(R.id.hide_pictures)
        }

        searchItem = menu.findItem(R.id.search)
        disableItem = menu.findItem(R.id.disable)

        // The menu is built after onCreate, so the disabled look of the menu items is applied
        // again here.
        if (prefs().getBooleanPref(PreferenceKeys.APP_LOCK_DISABLED)) {
            disableMenuItems()
        }

        menu.removeItem(R.id.debug_hint)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Help, search, settings and hide_pictures return true. The disable and debug_hint
        // branches act first and then fall through to super.
        when (item.itemId) {
            R.id.contact_support -> {
                openHelp()
                return true
            }
            R.id.search -> {
                openSearch()
                return true
            }
            R.id.disable -> toggleAppLock()
            R.id.settings -> {
                startActivity(AppLockSettingsActivity.createIntent(this))
                return true
            }
            R.id.hide_pictures -> {
                analytics.trackEvent("OVERFLOW_HIDE_PICTURES_CLICK")
                PlayStoreLinks.launchPlayStoreWithReferrer(this, "applock_overflow")
                return true
            }
            R.id.debug_hint -> refreshCurrentFragment()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openHelp() {
        startActivity(HelpActivity.newIntent(this))
    }

    private fun refreshCurrentFragment() {
        // Index 0 is the ALL tab, the first one added in setupPager. getOrNull gives null when no
        // fragments exist, and then the call is skipped.
        val frag = adapter.fragments.getOrNull(0)
        frag?.showFeedbackHint()
    }

    private fun toggleAppLock() {
        // The banner's visibility, not the preference, decides which way this toggle goes.
        if (disabled_view.visibility == View.VISIBLE) {
            enableAppLock()
        } else {
            disableAppLock()
        }
    }

    private fun disableAppLock() {
        analytics.trackEvent("TOGGLE_APP_LOCK_DISABLE", "enabled" to true)

        prefs().edit().apply {
            putBoolean(PreferenceKeys.APP_LOCK_DISABLED, true)
            // AppLockSettings.shouldCommit chooses between a synchronous commit and an
            // asynchronous apply.
            if (AppLockSettings.shouldCommit()) commit() else apply()
        }

        // Polling stops and the menu icons change at once, before any animation runs.
        AppLockService.disablePolling(this)
        disableMenuItems()

        // The scrim starts fully transparent and visible, then fades in over delayMs.
        shadow_scrim.apply {
            alpha = 0f
            visibility = View.VISIBLE

            ViewCompat.animate(this)
                    .alpha(1f)
                    .setDuration(delayMs)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
        }

        disabled_view.apply {
            visibility = View.VISIBLE
            // The banner starts one own height above its place and slides down to 0. If it has not
            // been laid out yet, its height is 0 and there is no slide.
            translationY = -height.toFloat()
            ViewCompat.animate(this)
                    .translationY(0f)
                    .setInterpolator(PiecewiseInterpolator)
                    .setDuration(delayMs)
                    .start()
        }

        // The tabs are hidden 100 ms later on the main thread, after the banner has started to
        // cover them.
        Observable.just(1)
                .delay(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { tab_layout.visibility = View.GONE }
    }

    private fun enableAppLock() {
        analytics.trackEvent("TOGGLE_APP_LOCK_DISABLE", "enabled" to false)

        prefs().edit().apply {
            putBoolean(PreferenceKeys.APP_LOCK_DISABLED, false)
            if (AppLockSettings.shouldCommit()) commit() else apply()
        }

        AppLockService.enablePolling(this)

        // This reverses the disable animation: the scrim fades from 1 to 0 and only then becomes
        // GONE.
        shadow_scrim.apply {
            alpha = 1f
            ViewCompat.animate(this)
                    .alpha(0f)
                    .setDuration(delayMs)
                    .setInterpolator(AccelerateInterpolator())
                    .withEndAction { this.visibility = View.GONE }
                    .start()
        }

        // The banner slides up by its own height. Menu items come back only after the slide ends,
        // so search stays disabled while it runs.
        disabled_view.apply {
            ViewCompat.animate(this)
                    .translationY(-height.toFloat())
                    .setInterpolator(PiecewiseInterpolator)
                    .setDuration(delayMs)
                    .withEndAction {
                        visibility = View.GONE
                        enableMenuItems()
                    }
                    .start()
        }

        // Unlike in disableAppLock, the tabs come back at once, with no delay.
        tab_layout.visibility = View.VISIBLE
    }

    private fun disableMenuItems() {
        searchItem?.isEnabled = false
        // Integer division gives 85, which dims the icon to about one third opacity.
        searchItem?.icon?.alpha = 255 / 3

        // While locking is off the toggle shows an open lock. enableMenuItems puts back the closed
        // lock.
        disableItem?.setIcon(getDrawable(R.drawable.ic_lock_open_white_24dp))
    }

    private fun enableMenuItems() {
        searchItem?.isEnabled = true
        searchItem?.icon?.alpha = 255

        disableItem?.setIcon(getDrawable(R.drawable.ic_lock_white_24dp))
    }

    private fun openSearch() {
        search_layout.visibility = View.VISIBLE

        // The origin is the center of the search action view. Without one, it is the center of
        // search_clear moved 64dp (converted to px) to the left.
        searchOrigin = searchItem?.actionView?.getCenter()
                ?: search_clear.getCenter().apply { this.offset(this@AppListActivity.dpToPx(-64), 0) }

        search_layout.createRevealAnimator(searchOrigin.x, searchOrigin.y)
                .apply {
                    duration = 200
                    interpolator = AccelerateInterpolator()
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            search_text.requestFocus()
                            // Focus and the soft keyboard wait until the reveal has finished.
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                        }
                    })
                    start()
                }
    }

    private fun clearSearchText() {
        search_text.text.clear()
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // Picking a tab moves the pager to the page at the same index.
        viewpager.currentItem = tab.position
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
