/*
 * Shows a dialog asking whether to lock a newly installed app, whose package name comes in the
 * launch intent's extras. onCreate reads that name and cleans it up, looks up a display label,
 * fills in the title and body, and wires the two buttons. Confirming registers the package with
 * the lock service and caches its icon. Viewing, cancelling and confirming each log an analytics
 * event tagged with the package name, which may be null. createIntent builds the matching intent
 * and stores the name under the same key that onCreate reads.
 */
package com.getkeepsafe.applock.ui.popup

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds.ViewIds
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.util2.loadIconAndCache
import timber.log.Timber

class AppLockInstallDialogActivity : AppCompatActivity() {
    lateinit var analytics: AnalyticsHub
    private var packageString: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_app_lock_install_dialog)
        analytics = App.requireGlobals().analytics

        val extras = intent.extras
        packageString = null
        if (extras != null) {
            packageString = extras.getString(TAG)
            // An empty name is treated like a missing one, so later steps only ever see null or a
            // non-empty string.
            if (packageString.isNullOrEmpty()) {
                packageString = null
            }
        }

        val name = packageString
        // Stays the literal "app" when there is no name, when the package cannot be found, or when
        // the label is null.
        var label = "app"
        if (name != null) {
            val pm = applicationContext.packageManager
            try {
                val info = pm.getApplicationInfo(name, 0)
                label = pm.getApplicationLabel(info)?.toString() ?: "app"
            } catch (e: PackageManager.NameNotFoundException) {
                Timber.d(e, "package name not found")
            }
        }

        val title = getString(R.string.lock_app_title_template, label)
        findViewById<TextView>(ViewIds.title_text).text = title

        findViewById<TextView>(ViewIds.body_text).text = AppLockSettings.getLockType(this).formatLabel(this, R.string.app_lock_install_body)

        findViewById<Button>(ViewIds.button_cancel).setOnClickListener { v ->
            analytics.trackEvent("DISMISS_APP_LOCK_INSTALL_DIALOG", "package_name" to packageString)
            finish()
        }

        findViewById<Button>(ViewIds.button_ok).setOnClickListener { v ->
            if (packageString != null) {
                AppLockService.addApp(this, packageString!!)
                loadIconAndCache(packageString!!, this)
            }
            analytics.trackEvent("CONFIRM_APP_LOCK_INSTALL_DIALOG", "package_name" to packageString)
            finish()
        }

        analytics.trackEvent("VIEW_APP_LOCK_INSTALL_DIALOG", "package_name" to packageString)
    }

    companion object {
        // Also used as the extras key for the package name
        private val TAG = "AppLockInstallDialogActivity"

        fun createIntent(activityContext: Context, packageName: String): Intent {
            val i = Intent(activityContext, AppLockInstallDialogActivity::class.java)
            i.action = Intent.ACTION_VIEW
            // NEW_TASK with CLEAR_TASK opens the dialog in a fresh task. NO_HISTORY drops it from
            // history once the user leaves it.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            i.putExtra(TAG, packageName)
            return i
        }
    }
}
