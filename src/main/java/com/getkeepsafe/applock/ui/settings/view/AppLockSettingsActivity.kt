/*
 * Hosts the settings screen: it sets the title and layout and shows an up arrow. On each resume it
 * lets ActivityObserver.redirectIfIncomplete run before the base class resumes.
 */
package com.getkeepsafe.applock.ui.settings.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ui.common.setup.ActivityObserver
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.main.view.AppListActivity

class AppLockSettingsActivity : BaseActivity() {
    companion object {
        /**
         * A plain explicit intent with no extra flags.
         */
        fun createIntent(context: Context) =
            Intent(context, AppLockSettingsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.settings_title)
        setContentView(R.layout.activity_applock_settings)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onResume() {
        ActivityObserver.redirectIfIncomplete(this)
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up starts the app list and finishes this screen instead of using default up
            // navigation; other items fall through to the base class.
            android.R.id.home -> {
                startActivity(AppListActivity.createIntent(this))
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
