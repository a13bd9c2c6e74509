/*
 * Sets the master password. It builds a PasswordEntryView for the lock type given in its arguments
 * and registers itself as that view's EntryCallbacks. The view calls onEntryAdded with the
 * finished entry, which is saved to the default preferences before the activity finishes; the app
 * list is started first when launchMain was set. onReset backs out instead.
 */
package com.getkeepsafe.applock.ui.signup.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.main.view.AppListActivity
import com.getkeepsafe.applock.views.LockType
import com.getkeepsafe.applock.views.entry.LockScreen.EntryCallbacks
import com.getkeepsafe.applock.views.entry.PasswordEntryView

/** Creates the master password of the given lock type (entered, then confirmed) and stores it. */
class EnterPassword(args: Bundle?) : Controller(args), EntryCallbacks {
    companion object {
        private const val ArgLaunchMain = "ARG_LAUNCH_MAIN"
        private const val ArgLockType = "ARG_LOCK_TYPE"

        /**
         * The lock type travels as its enum name. onCreateView turns it back with valueOf, which
         * throws if the name matches no LockType constant.
         */
        fun newInstance(launchMain: Boolean, lockType: LockType) = EnterPassword(Bundle().apply {
            putBoolean(ArgLaunchMain, launchMain)
            putString(ArgLockType, lockType.name)
        })
    }

    private var passwordView: PasswordEntryView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = PasswordEntryView(activity!!, LockType.valueOf(args.getString(ArgLockType)!!), container).apply {
            entryCallbacks = this@EnterPassword
            setStatusBarVisible(false)
        }
        passwordView = view
        return view.rootView
    }

    override fun onDestroyView(view: View) {
        // exitState runs before the reference is dropped, and clearing passwordView keeps the
        // controller from holding the destroyed view.
        passwordView?.exitState()
        passwordView = null
        super.onDestroyView(view)
    }

    override fun onEntryAdded(entry: String) {
        val activity = activity!!
        // AppLockSettings.getLockType reads this same value, treating a digits-only string as PIN
        // and letters as PATTERN.
        activity.prefs().edit().apply {
            putString(PreferenceKeys.MASTER_PASSWORD, entry)
            // commit writes synchronously and apply writes in the background;
            // AppLockSettings.shouldCommit chooses which one runs.
            if (AppLockSettings.shouldCommit()) commit() else apply()
        }

        if (args.getBoolean(ArgLaunchMain)) {
            startActivity(AppListActivity.createIntent(activity))
        }
        // The activity finishes either way; launchMain only decides whether the app list is
        // started first.
        activity.finish()
    }

    // A mismatch is shown by the entry view itself
    override fun onEntryRemoved(entry: String) { }

    override fun onReset() {
        // activity is null once the controller is detached, and then the call is skipped.
        activity?.onBackPressed()
    }
}
