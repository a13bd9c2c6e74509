/*
 * Runs setup of a master password and an optional email by swapping three fragments in one
 * container. The mode extra chooses the first step: EMAIL_MODE opens the email form, and any other
 * value opens the password type chooser. Fragments call back into onPasswordTypeSelected,
 * savePassword, saveEmail or onEmailSkipped. savePassword either ends setup in PASSWORD_MODE or
 * moves on to the email step. Both saves write to the app preferences, synchronously or
 * asynchronously depending on PersistenceConfig, and every path ends in finishSetup.
 */
package com.getkeepsafe.applock.ui.signup

import android.os.Bundle

import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.analytics.AnalyticsTracker
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.prefs.PersistenceConfig
import com.getkeepsafe.applock.prefs.PreferenceKeys
import com.getkeepsafe.applock.prefs.getPreferences
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.views.PasswordInputType

class MasterPasswordActivity : BaseActivity() {
    companion object {
        // We'll use these modes to tell the activity whether to start from
        // account creation or just a password
        val DEFAULT_MODE = 0
        var PASSWORD_MODE = 1
        var EMAIL_MODE = 2

        var EXTRA_MODE = "ARG_MODE"
    }

    lateinit var analytics: AnalyticsTracker

    /**
     * Set once in onCreate from EXTRA_MODE. It later decides whether setup ends after the
     * password.
     */
    private var mode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the custom fade transition applies as the activity
        // appears.
        overridePendingTransition(0, android.R.anim.fade_in)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        analytics = App.component.analytics

        supportActionBar?.hide()

        val intent = getIntent()
        // A null intent or a missing extra gives DEFAULT_MODE. That mode starts at the type
        // chooser and, after the password, continues to the email step.
        mode = intent?.getIntExtra(EXTRA_MODE, DEFAULT_MODE) ?: DEFAULT_MODE
        if (mode == EMAIL_MODE) {
            showCreateEmail()
        } else {
            showChoosePasswordType()
        }
    }

    private fun showChoosePasswordType() {
        // Avoids committing fragment transactions while the activity is being torn down.
        if (isFinishing) return

        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager has already restored the previous fragment, so
        // this type check keeps it rather than replacing it with a fresh one.
        val currentFragment = fragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment is ChoosePasswordTypeFragment) {
            // We're already showing this fragment, no need to do it again
            return
        }

        val frag = ChoosePasswordTypeFragment()
        fragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, frag, "choose password type")
                .commit()
    }

    private fun showCreatePassword(type: PasswordInputType) {
        if (isFinishing) return

        val fragmentManager = supportFragmentManager
        val currentFragment = fragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment is CreatePasswordFragment) {
            // We're already showing this fragment, no need to do it again
            return
        }

        val frag = CreatePasswordFragment.newInstance(type)
        fragmentManager
                .beginTransaction()
                .disallowAddToBackStack()
                .replace(R.id.fragment_container, frag, "create password")
                .commitAllowingStateLoss()
    }

    private fun showCreateEmail() {
        if (isFinishing) return

        val fragmentManager = supportFragmentManager
        val currentFragment = fragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment is CreateEmailFragment) {
            // We're already showing this fragment, no need to do it again
            return
        }

        val frag = CreateEmailFragment()
        fragmentManager
                .beginTransaction()
                .disallowAddToBackStack()
                .replace(R.id.fragment_container, frag, "create email")
                .commit()
    }

    fun onPasswordTypeSelected(inputType: PasswordInputType) {
        analytics.track("PASSWORD_TYPE_SELECTED", arrayOf("type" to inputType.name))

        showCreatePassword(inputType)
    }

    fun savePassword(password: String) {
        val preferences = getPreferences(this)
        val editor = preferences.edit()
        editor.putString(PreferenceKeys.passwordKey(), password)

        // commit writes to disk before returning. apply updates memory at once and writes in the
        // background.
        if (PersistenceConfig.isSynchronous()) {
            editor.commit()
        } else {
            editor.apply()
        }

        analytics.track("PASSWORD_CREATED")

        // With mode 1, setup finishes here. With mode 0 or 2, the email step follows.
        if (mode == PASSWORD_MODE) {
            finishSetup()
        } else {
            showCreateEmail()
        }
    }

    fun saveEmail(email: String) {
        analytics.track("EMAIL_CREATED")

        val trimmedEmail = email.replace(" ", "").trim()
        analytics.track("email", trimmedEmail)
        val preferences = getPreferences(this)
        val editor = preferences.edit()
        editor.putString(PreferenceKeys.emailKey(), trimmedEmail)

        if (PersistenceConfig.isSynchronous()) {
            editor.commit()
        } else {
            editor.apply()
        }

        finishSetup()
    }

    fun onEmailSkipped() {
        analytics.track("EMAIL_SKIPPED")
        finishSetup()
    }

    private fun finishSetup() {
        // Guards against a second callback finishing setup twice.
        if (isFinishing) return
        // Lock suppression is cleared before the activity closes.
        setLockSuppressed(false)
        finish()
    }
}
