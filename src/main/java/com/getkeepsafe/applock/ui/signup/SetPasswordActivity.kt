/*
 * Runs the setup flow as a series of fragments in one container: welcome, password creation for
 * the chosen lock type, then email. The mode extra set by the intent builders picks the path.
 * Default mode goes through every step and opens the app list at the end, password-only mode stops
 * once the password is saved, and email-only mode starts at the email screen. Fragments call the
 * on… methods, which write the master password and email to preferences and move to the next
 * screen. finishSetup then closes the activities tracked by BaseActivity before finishing this
 * one.
 */
package com.getkeepsafe.applock.ui.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.main.view.AppListActivity
import com.getkeepsafe.applock.views.LockType

class SetPasswordActivity: BaseActivity() {
    internal companion object {
        private val MODE_DEFAULT = 0
        private val MODE_PASSWORD_ONLY = 1
        private val MODE_EMAIL_ONLY = 2
        private val MODE_EXTRA_KEY = "ARG_MODE"

        fun newIntent(activityContext: Context): Intent {
            return buildIntent(activityContext, MODE_DEFAULT)
        }

        fun newPasswordOnlyIntent(activityContext: Context): Intent {
            return buildIntent(activityContext, MODE_PASSWORD_ONLY)
        }

        /**
         * REORDER_TO_FRONT brings an existing instance of this activity forward instead of
         * stacking a new one.
         */
        private fun buildIntent(context: Context, mode: Int): Intent {
            return Intent(context, SetPasswordActivity::class.java)
                    .apply { putExtra(MODE_EXTRA_KEY, mode) }
                    .apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) }
        }
    }

    lateinit var analytics: AnalyticsHub
    /**
     * Read once in onCreate and consulted again after the password and email steps to choose where
     * the flow goes next.
     */
    private var mode: Int = MODE_DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super so the fade-in applies to this activity's entrance.
        overridePendingTransition(0, android.R.anim.fade_in)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        analytics = App.requireGlobals().analytics
        supportActionBar?.hide()
        mode = intent?.getIntExtra(MODE_EXTRA_KEY, MODE_DEFAULT) ?: MODE_DEFAULT

        val prefs = prefs()
        // Install data is written only on the default path and only when none of the install,
        // email or password keys exist yet, so later runs never overwrite it.
        if (mode == MODE_DEFAULT
                && !prefs.contains(PreferenceKeys.INSTALL_TIMESTAMP)
                && !prefs.contains(PreferenceKeys.INSTALL_VERSION_CODE)
                && !prefs.contains(PreferenceKeys.USER_EMAIL)
                && !prefs.contains(PreferenceKeys.MASTER_PASSWORD)) {
            prefs.edit().apply {
                putInt(PreferenceKeys.INSTALL_VERSION_CODE, 42)
                // Stored in whole seconds; for example, 5,999 ms becomes 5.
                putLong(PreferenceKeys.INSTALL_TIMESTAMP, System.currentTimeMillis() / 1000)
                // AppLockSettings.shouldCommit chooses between a synchronous commit and an
                // asynchronous apply; the same choice is made for every write here.
                if (AppLockSettings.shouldCommit()) commit() else apply()
            }
        }

        if (mode == MODE_EMAIL_ONLY) {
            showEmailScreen()
        } else {
            // The welcome fragment's flag is true in default mode and false in password-only mode.
            showWelcome(mode != MODE_PASSWORD_ONLY)
        }
    }

    private fun showWelcome(showWelcome: Boolean) {
        // Screen changes are dropped once the activity is finishing, so late fragment callbacks
        // cannot start a transaction.
        if (isFinishing) {
            return
        }

        // Skips the replace when the container already shows this fragment, for example after the
        // fragment manager restores it on recreation.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) !is WelcomeFragment) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, WelcomeFragment.newInstance(showWelcome), "welcome")
                    .commit()
        }
    }

    private fun showCreatePasswordScreen(inputType: LockType) {
        if (isFinishing) {
            return
        }

        if (supportFragmentManager.findFragmentById(R.id.fragment_container) !is CreatePasswordFragment) {
            // Allowing state loss lets the switch happen even if the state has already been saved;
            // the screen is also kept off the back stack.
            supportFragmentManager.beginTransaction()
                    .disallowAddToBackStack()
                    .replace(R.id.fragment_container, CreatePasswordFragment.inputTypeKeyOf(inputType), "create password")
                    .commitAllowingStateLoss()
        }
    }

    private fun showEmailScreen() {
        if (isFinishing) {
            return
        }

        if (supportFragmentManager.findFragmentById(R.id.fragment_container) !is CreateEmailFragment) {
            supportFragmentManager.beginTransaction()
                    .disallowAddToBackStack()
                    .replace(R.id.fragment_container, CreateEmailFragment(), "create email")
                    .commit()
        }
    }

    internal fun onInputTypeSelected(inputType: LockType) {
        // Records the chosen type's enum name as an event property before switching screens.
        analytics.trackEvent("PASSWORD_TYPE_SELECTED", "type" to inputType.name)
        showCreatePasswordScreen(inputType)
    }

    internal fun onPasswordEntered(password: String) {
        prefs().edit().apply {
            // The entry from CreatePasswordFragment is saved under MASTER_PASSWORD before the flow
            // moves on.
            putString(PreferenceKeys.MASTER_PASSWORD, password)
            if (AppLockSettings.shouldCommit()) commit() else apply()
        }
        analytics.trackEvent("PASSWORD_CREATED")

        // Password-only mode ends here; any other mode continues to the email screen.
        if (mode == MODE_PASSWORD_ONLY) {
            finishSetup()
        } else {
            showEmailScreen()
        }
    }

    internal fun onEmailEntered(email: String) {
        analytics.trackEvent("EMAIL_CREATED")

        val cleanEmail = email.replace(" ", "").trim()
        // The cleaned address is set as an analytics user property and then saved to preferences.
        analytics.setUserProperty("email", cleanEmail)
        prefs().edit().apply {
            putString(PreferenceKeys.USER_EMAIL, cleanEmail)
            if (AppLockSettings.shouldCommit()) commit() else apply()
        }
        finishSetup()
    }

    internal fun onEmailSkipped() {
        analytics.trackEvent("EMAIL_SKIPPED")
        finishSetup()
    }

    private fun finishSetup() {
        // Repeated calls, such as a second submit, do nothing once the activity is already
        // finishing.
        if (isFinishing) {
            return
        }

        // Closes the activities BaseActivity tracks, so the user does not land back on a screen
        // opened before setup.
        BaseActivity.finishAll()
        // After first run the app list comes back, and sends the user on to any missing permission.
        if (mode == MODE_DEFAULT) {
            startActivity(AppListActivity.createIntent(this))
        }
        // Finishes this activity in every mode; only default mode opens the app list first.
        finish()
    }
}
