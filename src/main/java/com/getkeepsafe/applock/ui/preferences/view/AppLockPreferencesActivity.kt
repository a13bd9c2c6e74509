/*
 * Hosts the settings screen with a localized title and an up arrow in the action bar. On resume it
 * clears lock suppression when LockGate reports the lock should be shown. Up navigation opens the
 * app list and closes this screen.
 */
package com.getkeepsafe.applock.ui.preferences.view

import android.os.Bundle
import android.view.MenuItem

import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ui.lock.gate.LockGate
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.main.view.AppListActivity

class AppLockPreferencesActivity : BaseActivity() {
    companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.settings_title)

        setContentView(R.layout.activity_applock_preferences)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        // Checked before super.onResume, so the suppression flag is already cleared when the base
        // class resumes.
        if (LockGate.shouldShowLock(this)) {
            setLockSuppressed(false)
        }

        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Opens the app list explicitly instead of relying on default up handling. Calling
                // finish removes this screen from the task.
                navigateTo(AppListActivity.newIntent(this))
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
