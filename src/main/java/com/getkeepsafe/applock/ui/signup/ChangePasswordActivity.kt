/*
 * Hosts a Conductor router in the signup layout's container and, on first creation only, roots it
 * at an EnterPassword controller. That controller is built from the launch-main flag and the
 * stored lock type. After a restore the router already has its root, so the saved stack is kept.
 * Back presses go to the router first and reach the activity only when the router has nothing left
 * to pop. createIntent is how callers supply the flag.
 */
package com.getkeepsafe.applock.ui.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.signup.controllers.EnterPassword
import kotlinx.android.synthetic.main.activity_signup.container

class ChangePasswordActivity : BaseActivity() {
    /**
     * Assigned in onCreate, which runs before any back press can reach onBackPressed.
     */
    internal lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        router = Conductor.attachRouter(this,
                container as ChangeHandlerFrameLayout,
                savedInstanceState)

        if (!router.hasRootController()) {
            // Falls back to true when there is no intent, no extras or no such key, although
            // createIntent always sets it.
            val launchMain = intent?.extras?.getBoolean(ArgLaunchMain) ?: true
            router.setRoot(RouterTransaction.with(EnterPassword.newInstance(launchMain, AppLockSettings.getLockType(this))))
        }
    }

    override fun onBackPressed() {
        // Conductor might handle the back press for us (to undo the stack) - otherwise we need to
        // call through to the super-class to handle it for us
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val ArgLaunchMain = "ARG_LAUNCH_MAIN"

        fun createIntent(context: Context, launchMain: Boolean): Intent {
            val intent = Intent(context, ChangePasswordActivity::class.java)
            intent.putExtra(ArgLaunchMain, launchMain)
            // REORDER_TO_FRONT brings a running instance of this activity forward instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            return intent
        }
    }
}
