/*
 * Shows a hub screen that lists three related apps with their install state and shows the account
 * area from stored preferences and the account stream. onCreate sets up the toolbar, the
 * row-binding block, the list and the settings and help buttons, then hands the fixed app list to
 * setAppList. onResume reads the HAS_ACCOUNT flag each time the screen returns and calls
 * updateAccountButtons, which either subscribes to account changes to fill in email and username
 * or shows the sign-up prompt. Every tap and the first view are reported to analytics before the
 * action runs.
 */
package com.getkeepsafe.applock.ui.hub

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.help.HelpActivity
import com.getkeepsafe.applock.ui.settings.view.AccountSettingsActivity
import com.getkeepsafe.applock.ui.settings.view.AppLockSettingsActivity
import com.getkeepsafe.applock.ui.signup.SignupActivity
import com.getkeepsafe.applock.util2.AppPackages
import com.getkeepsafe.applock.util2.PlayStoreLinks
import com.getkeepsafe.core.android.util.getHtmlString
import com.getkeepsafe.core.android.util.setTextAppearanceCompat
import com.getkeepsafe.core.android.util.setVisible
import com.getkeepsafe.core.api.account.model.data.email.EmailAddress
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Shows the other apps of the family with their install state, plus the account and purchase status.
 */
class HubActivity : BaseActivity() {
    /**
     * Adapter for the app rows; onCreate registers the binding block on it before it is attached
     * to the RecyclerView, and setAppList feeds it the items.
     */
    private val appAdapter = com.github.ajalt.a.a_2<HubAppItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hub)

        // Read once here and captured by the row binder, which uses it to colour the not-installed
        // label.
        val colorAccent = getColor(R.color.color_accent)

        // Only track the first view, not recreations.
        if (savedInstanceState == null) {
            App.requireGlobals().analytics.trackEvent("HUB_VIEW")
        }

        val toolbar = this.findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        toolbar.setTitle(R.string.activity_hub_toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Binds each hub entry: icon, name, description, install state and the open/install button.
        appAdapter.a(HubAppItem::class, R.layout.item_hub_app, 1, 0, 0, null) { item, view, _ ->
            val (iconRes, nameRes, descriptionRes, pkg) = item as HubAppItem

            (view.findViewById(R.id.app_name) as TextView).setText(nameRes)
            (view.findViewById(R.id.app_icon) as ImageView).setImageResource(iconRes)
            (view.findViewById(R.id.app_description) as TextView).setText(descriptionRes)

            // Checked each time a row is bound, so a row bound after the user installs an app
            // shows it as installed.
            val installed = PlayStoreLinks.isPackageInstalled(this, pkg)
            if (installed) {
                (view.findViewById(R.id.app_install_state) as TextView).setText(R.string.activity_hub_app_list_installed)
                setTextAppearanceCompat(view.findViewById(R.id.app_install_state) as TextView, R.style.TextAppearance_AppCompat_Caption_54)
            } else {
                (view.findViewById(R.id.app_install_state) as TextView).setText(R.string.activity_hub_app_list_not_installed)
                (view.findViewById(R.id.app_install_state) as TextView).setTextColor(colorAccent)
            }

            // This app itself gets no open/install button.
            if (pkg == "com.getkeepsafe.applock" || "com.getkeepsafe.applock".startsWith(pkg)) {
                // The match covers the exact package and any package that is a prefix of it; for
                // example "com.kii.safe" is not a prefix, so its row keeps a button.
                val buttonView = view.findViewById(R.id.app_button) as Button
                buttonView.visibility = View.GONE
            } else {
                val buttonView = view.findViewById(R.id.app_button) as Button
                buttonView.visibility = View.VISIBLE

                // The installed flag picks what a tap does: installed apps are launched, others
                // open their store page, and the analytics action is "open" or "install" to match.
                if (installed) {
                    buttonView.setOnClickListener {
                        App.requireGlobals().analytics.trackEvent("HUB_APP_CLICK", "package" to pkg, "action" to "open")
                        PlayStoreLinks.launchApp(this, pkg)
                    }
                } else {
                    buttonView.setOnClickListener {
                        App.requireGlobals().analytics.trackEvent("HUB_APP_CLICK", "package" to pkg, "action" to "install")
                        // The third argument is passed through unchanged to launchPlayStore along
                        // with the target package.
                        PlayStoreLinks.launchPlayStore(this, pkg, "com.getkeepsafe.applock-hub")
                    }
                }
            }
        }

        val recyclerView = findViewById(R.id.recycler_view) as RecyclerView
        // Row heights and count are not treated as fixed, so the list can resize inside the
        // enclosing scroll view.
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = appAdapter

        (findViewById(R.id.button_settings) as Button).setOnClickListener {
            App.requireGlobals().analytics.trackEvent("HUB_SETTINGS_CLICK")
            startActivity(AppLockSettingsActivity.createIntent(this))
        }

        (findViewById(R.id.button_help) as Button).setOnClickListener {
            App.requireGlobals().analytics.trackEvent("HUB_HELP_CLICK")
            startActivity(HelpActivity.newIntent(this))
        }

        // Fixed order of rows; the last entry uses AppPackages.appPackage rather than a literal
        // package name.
        val apps = listOf(
                HubAppItem(R.drawable.ic_launcher_photos, R.string.hub_apps_photos_name, R.string.hub_apps_photos_description, "com.kii.safe"),
                HubAppItem(R.drawable.ic_launcher_vpn, R.string.hub_apps_vpn_name, R.string.hub_apps_vpn_description, "com.getkeepsafe.vpn"),
                HubAppItem(R.drawable.ic_launcher_app_lock, R.string.hub_apps_applock_name, R.string.hub_apps_applock_description, AppPackages.appPackage))

        setAppList(apps)
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume rather than once in onCreate, so returning from sign-up or account
        // settings updates the buttons and status.
        val hasAccount = prefs("com.getkeepsafe.applock.app_start").getBooleanPref("HAS_ACCOUNT")
        updateAccountButtons(hasAccount)
    }

    /**
     * A null address hides the whole email block; otherwise it shows the address and passes the
     * negated verified flag to setVisible for both the divider and the unverified label.
     */
    private fun applyAccount(info: EmailAddress?) {
        if (info == null) {
            (this.findViewById(R.id.email_container) as LinearLayout).visibility = View.GONE
        } else {
            (this.findViewById(R.id.email_container) as LinearLayout).visibility = View.VISIBLE
            (this.findViewById(R.id.user_email) as TextView).setText(info.address)
            setVisible(
                    (this.findViewById(R.id.user_email_divider) as TextView),
                    !info.isVerified)
            setVisible(
                    (this.findViewById(R.id.user_email_unverified) as TextView),
                    !info.isVerified)
        }
    }

    private fun setAppList(apps: List<HubAppItem>) {
        appAdapter.a(apps)
        val scrollView = (this.findViewById(R.id.scroll_view) as NestedScrollView)
        // Deferred with post so the scroll runs after the queued layout of the new rows instead of
        // before it.
        scrollView.post { scrollView.scrollTo(0, 0) } // Scroll the list to the top.
    }

    private fun applyUsername(username: String?) {
        with(this.findViewById(R.id.username) as TextView) {
            // A null username gives null from the safe call, which the elvis turns into true, so
            // null, empty and blank names all hide the view.
            if (username?.isNullOrBlank() ?: true) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(username)
            }
        }
    }

    private fun updateAccountButtons(hasAccount: Boolean) {
        if (hasAccount) {
            (this.findViewById(R.id.button_manage_account) as Button).setText(R.string.activity_hub_account_button_manage)

            // The status line is shown only when ads have been removed; otherwise it is hidden and
            // its text cleared, so an earlier status does not linger.
            if (App.requireGlobals().billingProductCache.isAdsRemoved) {
                (this.findViewById(R.id.account_status) as TextView).visibility = View.VISIBLE
                val status = getHtmlString(this, R.string.activity_hub_account_status_html, getString(R.string.purchases_no_ads_title))
                (this.findViewById(R.id.account_status) as TextView).text = status
            } else {
                (this.findViewById(R.id.account_status) as TextView).visibility = View.GONE
                (this.findViewById(R.id.account_status) as TextView).text = ""
            }

            // Load the account off the main thread, bound to this activity's lifecycle.
            App.requireGlobals().accounts.accountChanges()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .hide().bindToLifecycle(window.decorView)
                    .subscribe { account ->
                        applyAccount(account.emails().first())
                        // Each emitted account replaces the shown email with the first one in its
                        // list and updates the username.
                        applyUsername(account.profile.username)
                    }
        } else {
            // Without an account the email block is hidden and the status view shows the
            // explanation text instead of the purchase status.
            applyAccount(null)
            (this.findViewById(R.id.button_manage_account) as Button).setText(R.string.activity_hub_account_button_create)
            (this.findViewById(R.id.account_status) as TextView).visibility = View.VISIBLE
            (this.findViewById(R.id.account_status) as TextView).setText(R.string.activity_hub_account_explanation)
        }

        (this.findViewById(R.id.button_manage_account) as Button).setOnClickListener {
            // The listener is replaced on each resume, so it captures the current hasAccount value
            // and opens account settings for signed-in users or sign-up for the rest.
            App.requireGlobals().analytics.trackEvent("HUB_ACCOUNT_CLICK", "is_logged_in" to hasAccount)
            startActivity(if (hasAccount) AccountSettingsActivity.createIntent(this) else SignupActivity.createIntent(this))
        }
    }

    /**
     * Callers build the launch intent here rather than naming the activity class themselves.
     */
    companion object HubActivityLauncher {
        fun createIntent(context: Context) = Intent(context, HubActivity::class.java)
    }
}
