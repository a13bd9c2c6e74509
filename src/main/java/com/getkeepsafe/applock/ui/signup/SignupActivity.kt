/*
 * Entry activity for signup, hosting a Conductor router in the signup container. On first creation
 * it picks the starting controller from the intent's access code, stored preferences and
 * permission state. A restored router keeps its stack. Each creation also records install info,
 * only when none of four preference keys exist yet. It then sets an onboarding-finished flag.
 * Every preference write goes through commit or apply, chosen by AppLockSettings.shouldCommit().
 */
package com.getkeepsafe.applock.ui.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.external.ui.components.support.SupportBaseActivity
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.getBooleanPref
import com.getkeepsafe.applock.preferences.getStringPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.signup.controllers.CreateAccount
import com.getkeepsafe.applock.ui.signup.controllers.EnterPassword
import com.getkeepsafe.applock.ui.signup.controllers.Permissions
import com.getkeepsafe.applock.ui.signup.controllers.Redeem
import com.getkeepsafe.applock.util2.PermissionHelper
import kotlinx.android.synthetic.main.activity_signup.container

class SignupActivity : SupportBaseActivity() {
    internal lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        router = Conductor.attachRouter(this,
                container as ChangeHandlerFrameLayout,
                savedInstanceState)

        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(chooseStartController()))
        }

        // Install info is written only once: if any one of the four keys is already present, the
        // whole block is skipped.
        val preferences = prefs()
        // Store the install info when none of these preferences exist yet
        if (!(preferences.contains("preferences-install-timestamp")
                        || preferences.contains("preferences-install-version-code")
                        || preferences.contains("preferences-user-email")
                        || preferences.contains("preferences-master-password"))) {

            val editor = preferences.edit()
            editor.putInt("preferences-install-version-code", 46)
            // Stored in whole seconds, so 1234567 ms is saved as 1234.
            editor.putLong("preferences-install-timestamp", System.currentTimeMillis() / 1_000)

            // commit() writes synchronously while apply() writes in the background;
            // AppLockSettings.shouldCommit() picks which one runs.
            if (AppLockSettings.shouldCommit()) {
                editor.commit()
            } else {
                editor.apply()
            }
        }

        // Flag that Hub onboarding has finished
        val editor = prefs().edit()
        // This runs on every onCreate, including recreations after rotation or restore.
        editor.putBoolean("HUB_ONBOARDING_FINISHED", true)
        if (AppLockSettings.shouldCommit()) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    override fun onBackPressed() {
        // Conductor might handle the back press for us (to undo the stack) - otherwise we need to
        // call through to the super-class to handle it for us
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    /**
     * The checks run in a fixed priority order. Their lazy values make each preference read happen
     * only when a branch actually needs it. When an access code is present, none of them are
     * evaluated.
     */
    private fun chooseStartController(): Controller {
        val preferences = this.intent?.extras
        val accessCode = preferences?.getString(ArgAccessCode)

        val startPreferences = prefs("com.getkeepsafe.applock.app_start")
        // NONE is enough because these lazies live only inside this single main-thread call.
        val passwordRequired = lazy(LazyThreadSafetyMode.NONE) {
            val defaultPreferences = prefs()
            val password = defaultPreferences.getStringPref("preferences-master-password")
            // TextUtils.isEmpty is true for both null and "", so a missing password also counts as
            // required.
            return@lazy TextUtils.isEmpty(password)
        }

        val accessCodeRequired = lazy(LazyThreadSafetyMode.NONE) {
            return@lazy startPreferences.getBooleanPref("ACCESS_CODE_REQUIRED")
        }

        val hasAccount = lazy(LazyThreadSafetyMode.NONE) {
            return@lazy startPreferences.getBooleanPref("HAS_ACCOUNT")
        }

        // For example, no code, no access-code requirement, an empty password and HAS_ACCOUNT true
        // give EnterPassword without launching main. The same case with HAS_ACCOUNT false gives
        // CreateAccount.
        return if (!accessCode.isNullOrEmpty()) {
            Redeem.newInstance(accessCode)
        } else if (accessCodeRequired.value) {
            Redeem.newInstance()
        } else if (passwordRequired.value && hasAccount.value) {
            EnterPassword.newInstance(false, AppLockSettings.getLockType(this))
        } else if (passwordRequired.value && !hasAccount.value) {
            CreateAccount.newInstance()
        } else if (!(PermissionHelper.hasUsageStatsPermission(this) && PermissionHelper.isOverlayPermissionGranted(this))) {
            Permissions.newInstance()
        } else {
            // With a password stored and both permissions granted, the flow still starts at
            // CreateAccount.
            CreateAccount.newInstance()
        }
    }

    companion object {
        private const val ArgAccessCode = "ARG_ACCESS_CODE"

        /**
         * A null access code leaves the extra unset, so chooseStartController reads null and falls
         * through to the preference checks.
         */
        fun createIntent(context: Context, accessCode: String? = null): Intent {
            val intent = Intent(context, SignupActivity::class.java)
            if (accessCode != null) {
                intent.putExtra(ArgAccessCode, accessCode)
            }

            return intent
        }
    }
}
