/*
 * Walks the user through the system permissions listed in PermissionType, one screen at a time.
 * Each onResume scans every type, counting how many are granted and how many report canRequest.
 * The first time, it fixes currentStep to the first type whose canRequest is false, and the text,
 * header and badge come from that step. Because currentStep is never reset, later resumes re-check
 * that same step; once its canRequest turns true, the activity closes all other activities and
 * opens the app list. The button sends the user to the step's system settings screen.
 */
package com.getkeepsafe.applock.ui.signup

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.ResourceIds.ViewIds
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.ui.base.BaseActivity
import com.getkeepsafe.applock.ui.main.view.AppListActivity

/**
 * Users must grant certain system-level permissions before they can use AppLock.
 * This activity manages those permissions.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class GrantPermissionsActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, GrantPermissionsActivity::class.java)
        }
    }

    lateinit var analytics: AnalyticsHub

    private val extraKey = "EXTRA_TYPE"
    /**
     * Null until the first onResume picks a step; it stays fixed after that.
     */
    private var currentStep: PermissionType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grant_permissions)

        analytics = App.requireGlobals().analytics

        findViewById<ImageButton>(ViewIds.help_button).setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(R.string.activity_grant_permissions_help_title)
                    .setMessage(R.string.activity_grant_permissions_help_body)
                    .show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putString(extraKey, currentStep!!.name)
    }

    override fun onResume() {
        super.onResume()
        // remaining counts types whose canRequest is true; satisfied counts types already granted.
        var remaining = 0
        var satisfied = 0

        PermissionType.values().forEach {
            if (it.isGranted(this)) {
                satisfied++
            }

            if (it.canRequest(this)) {
                remaining++
            } else if (currentStep == null) {
                currentStep = it
            }
        }

        // No type had canRequest false, so there is no step to show.
        if (currentStep == null) {
            finish()
            return
        }

        // With satisfied 2 and remaining 0 the label reads step 1 of 2, and with remaining 1 it
        // reads step 2 of 2. With satisfied 0 or 1 it is hidden.
        if (satisfied <= 1) {
            findViewById<TextView>(ViewIds.step_text).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(ViewIds.step_text).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.step_text).setText(
                    if (remaining <= 0) R.string.step_1_of_2 else R.string.step_2_of_2)
        }

        findViewById<TextView>(ViewIds.body_text).setText(currentStep!!.bodyResId)
        findViewById<TextView>(ViewIds.header_text).setText(currentStep!!.headerResId)
        findViewById<ImageView>(ViewIds.badge).setImageResource(currentStep!!.iconResId)

        // This can only be true on a later resume, since the step was chosen while its canRequest
        // was false.
        if (currentStep!!.canRequest(this)) {
            analytics.trackEvent(currentStep!!.grantedViewEvent)
            BaseActivity.finishAll()
            startActivity(AppListActivity.createIntent(this))
            finish()
        } else {
            analytics.trackEvent(currentStep!!.notGrantedViewEvent)
        }

        findViewById<Button>(ViewIds.button).setOnClickListener {
            analytics.trackEvent(currentStep!!.launchPermissionEvent)

            try {
                val intent = currentStep!!.createSettingsIntent(this)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                        this,
                        R.string.activity_grant_permissions_alert_no_activity,
                        Toast.LENGTH_LONG).show()
            }
        }
    }
}
