/*
 * Resets the master password after the user confirms the credentials of a Google account on the
 * device. Every emission on signalRelay re-runs the accounts permission request: success enables
 * the button and starts confirmation, while failure disables it and shows a snackbar. Confirming
 * the first Google account overwrites the stored master password and hands off to
 * SetPasswordActivity; a failed confirmation offers another try through the relay. With no Google
 * account, the screen switches to an alert state that drops the settings-app lock and device admin
 * and offers a support email instead.
 */
package com.getkeepsafe.applock.ui.signup

import android.Manifest
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.ResourceIds.ViewIds
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.services.AppLockService
import com.getkeepsafe.applock.util.accountManager
import com.getkeepsafe.applock.util2.AppPackages
import com.getkeepsafe.applock.util2.DeviceAdminManager
import com.getkeepsafe.applock.util2.SupportEmail
import com.jakewharton.rxrelay.PublishRelay
import timber.log.Timber

/**
 * Lets users reset their master password for AppLock after confirming
 * the credentials of their Google account.
 */
class ResetPasswordActivity : AppCompatActivity() {
    companion object {
        /**
         * With clearStack true, NEW_TASK plus CLEAR_TASK starts this activity in a fresh task with
         * every other activity removed, so back has nothing beneath it.
         */
        fun createIntent(context: Context, clearStack: Boolean): Intent {
            val intent = Intent(context, ResetPasswordActivity::class.java)
            if (clearStack) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

            return intent
        }
    }

    lateinit var analytics: AnalyticsHub

    /**
     * signalRelay.call(Unit) is called at the end of onCreate, from the button, and from both
     * snackbar actions.
     */
    val signalRelay = PublishRelay.create<Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the permissions layout; the views below are repurposed for the reset flow.
        setContentView(R.layout.activity_grant_permissions)

        analytics = App.requireGlobals().analytics

        val lockType = AppLockSettings.getLockType(this)
        findViewById<ImageView>(ViewIds.badge).setImageResource(R.drawable.badge_unlock_64_dp)
        findViewById<TextView>(ViewIds.header_text).text =
                lockType.formatLabel(this, R.string.activity_reset_password_header)
        findViewById<TextView>(ViewIds.body_text).text =
                lockType.formatLabel(this, R.string.activity_reset_password_body)

        findViewById<TextView>(ViewIds.permission_needed_text).visibility = View.GONE
        findViewById<ImageButton>(ViewIds.back_button).apply {
            visibility = View.VISIBLE
            setOnClickListener { onBackPressed() }
        }

        findViewById<Button>(ViewIds.button).apply {
            setText(R.string.activity_reset_password_button)
            setOnClickListener { signalRelay.call(Unit) }
        }

        // The button stays disabled until a permission result arrives.
        disableRetryButton()

        findViewById<ImageButton>(ViewIds.help_button).setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(R.string.activity_reset_password_help_title)
                    .setMessage(lockType.formatLabel(this, R.string.activity_reset_password_help_body))
                    .show()
        }

        // Each signal asks for the accounts permission again
        signalRelay
                .compose(com.e.a.b(this).a(Manifest.permission.GET_ACCOUNTS))
                .subscribe { permission: com.e.a.a ->
                    if (permission.b) {
                        enableRetryButton()
                        confirmAccount()
                    } else {
                        // Otherwise the button is disabled, and the snackbar decides between
                        // asking again and opening app settings.
                        disableRetryButton()
                        showPermissionSnackbar(permission.c)
                    }
                }

        // Emitted after subscribing because a PublishRelay delivers only to current subscribers.
        // This first call starts the permission request as soon as the screen opens.
        signalRelay.call(Unit)
    }

    /**
     * Called on each return to this screen, including after the system account confirmation or app
     * settings screens close.
     */
    override fun onResume() {
        super.onResume()
        AppLockService.unlockApp(this)
    }

    fun confirmAccount() {
        val manager = accountManager
        // Only Google-type accounts are considered, and only the first of them is confirmed.
        val accounts = manager.getAccountsByType("com.google")

        if (accounts != null && accounts.isNotEmpty()) {
            manager.confirmCredentials(
                    accounts[0],
                    Bundle(),
                    this,
                    { future ->
                        val result = try {
                            // Reading future.result blocks until confirmation ends and throws on
                            // cancellation or failure; any exception counts as a failed
                            // confirmation.
                            future.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)
                        } catch (e: Exception) {
                            // Logs only when a Timber tree is planted.
                            if (Timber.treeCount() > 0) {
                                Timber.e(e, "Error requesting account.")
                            }

                            false
                        }

                        if (result) {
                            analytics.trackEvent("PASSWORD_RESET_SUCCESS")

                            // Clear the user's current password and set a new one
                            val editor = prefs().edit()
                            editor.putString(PreferenceKeys.MASTER_PASSWORD, "")
                            // commit writes synchronously and apply writes in the background;
                            // AppLockSettings.shouldCommit picks which one is used.
                            if (AppLockSettings.shouldCommit()) {
                                editor.commit()
                            } else {
                                editor.apply()
                            }

                            // This screen finishes so back does not return to it after the
                            // handoff.
                            startActivity(SetPasswordActivity.newIntent(this))
                            finish()
                        } else {
                            Snackbar.make(findViewById(android.R.id.content),
                                    R.string.activity_reset_password_snackbar_error_title,
                                    Snackbar.LENGTH_LONG)
                                    .setAction(R.string.activity_reset_password_snackbar_error_action) {
                                        // Retrying goes through the relay, so the permission is
                                        // checked again before the next confirmation.
                                        signalRelay.call(Unit)
                                    }.show()
                        }
                    },
                    null)
        } else {
            showNoAccountState()
        }
    }

    fun showNoAccountState() {
        analytics.trackEvent("PASSWORD_RESET_NO_ACCOUNTS")

        // Remove any other protections
        AppLockService.removeApp(this, AppPackages.settingsPackage)
        DeviceAdminManager.removeAdmin(this)

        findViewById<FrameLayout>(ViewIds.root_layout).setBackgroundResource(R.color.alert)
        findViewById<ImageButton>(ViewIds.help_button).visibility = View.GONE
        findViewById<ImageView>(ViewIds.badge).setImageResource(R.drawable.badge_alert_88_dp)
        findViewById<TextView>(ViewIds.header_text)
                .setText(R.string.activity_reset_password_header_no_accounts)
        findViewById<TextView>(ViewIds.body_text)
                .setText(R.string.activity_reset_password_body_no_accounts)
        // The button now opens a support email and no longer emits on signalRelay.
        findViewById<Button>(ViewIds.button).apply {
            setText(R.string.activity_reset_password_button_no_accounts)
            setOnClickListener { SupportEmail.sendSupportEmail(this@ResetPasswordActivity) }
        }

        // Keeps the support-email button clickable.
        enableRetryButton()
    }

    /**
     * The snackbar stays until dismissed. When canAskAgain is true, its OK action re-emits on the
     * relay; otherwise it opens this app's system details screen, where the permission can be
     * changed by hand.
     */
    fun showPermissionSnackbar(canAskAgain: Boolean) {
        val lockType = AppLockSettings.getLockType(this)
        Snackbar.make(
                findViewById(android.R.id.content),
                lockType.formatLabel(this, R.string.activity_reset_password_snackbar_permission),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, {
                    if (canAskAgain)
                        signalRelay.call(Unit)
                    else
                        openAppSettings()
                })
                .show()
    }

    fun openAppSettings() {
        Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // A package URI built from this app's name targets its own details page.
            data = Uri.fromParts("package", packageName, null)
            startActivity(this)
        }
    }

    fun disableRetryButton() {
        findViewById<Button>(ViewIds.button).apply {
            isEnabled = false
            // An alpha of 0.12 dims the button to show it is disabled.
            alpha = 0.12f
        }
    }

    fun enableRetryButton() {
        findViewById<Button>(ViewIds.button).apply {
            alpha = 1f
            isEnabled = true
        }
    }
}
