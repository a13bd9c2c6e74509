/*
 * Permission step of setup. onAttach walks all PermissionType values and picks the step to show.
 * It either fills in the screen for that step or, when there is nothing to show, opens the app
 * list and finishes the activity. The main button opens that step's system settings screen; coming
 * back attaches the view again, so the same step is checked anew each time. currentStep is the
 * state shared between onAttach and the button handler.
 */
package com.getkeepsafe.applock.ui.signup.controllers

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bluelinelabs.conductor.Controller
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.ui.main.view.AppListActivity
import com.getkeepsafe.applock.ui.signup.PermissionType

/**
 * The permission step: shows the first permission still missing and opens its system settings;
 * once it is granted (on return from the settings) the app list opens.
 */
class Permissions : Controller() {
    companion object {
        fun newInstance() = Permissions()
    }

    /**
     * Read once, when the controller is constructed.
     */
    private val analytics = App.requireGlobals().analytics
    /**
     * Set at most once per controller, to the first type whose canRequest returned false, and kept
     * across later attaches.
     */
    private var currentStep: PermissionType? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.activity_grant_permissions, container, false)
        view.findViewById<View>(R.id.help_button).setOnClickListener {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.activity_grant_permissions_help_title)
                    .setMessage(R.string.activity_grant_permissions_help_body)
                    .show()
        }

        view.findViewById<View>(R.id.button).setOnClickListener {
            // currentStep is non-null here, because onAttach finishes the activity instead of
            // showing the screen whenever it is null.
            analytics.trackEvent(currentStep!!.launchPermissionEvent)
            try {
                startActivity(currentStep!!.createSettingsIntent(activity!!))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.activity_grant_permissions_alert_no_activity, Toast.LENGTH_LONG).show()
            }
        }
        return view
    }

    // Attached when shown and again when the activity comes back from the system settings
    override fun onAttach(view: View) {
        super.onAttach(view)
        val activity = activity!!
        // remaining counts types whose canRequest is true and satisfied counts granted types; both
        // restart from zero on every attach.
        var remaining = 0
        var satisfied = 0
        PermissionType.values().forEach {
            // Example with two types, the first granted with canRequest true and the second
            // neither: satisfied 1, remaining 1, and currentStep becomes the second.
            if (it.isGranted(activity)) satisfied++
            if (it.canRequest(activity)) remaining++ else if (currentStep == null) currentStep = it
        }

        val step = currentStep
        // Leaves for the app list when no type failed canRequest, or when the remembered step now
        // passes it. The granted event is sent only in the second case.
        if (step == null || step.canRequest(activity)) {
            step?.let { analytics.trackEvent(it.grantedViewEvent) }
            startActivity(AppListActivity.createIntent(activity))
            activity.finish()
            return
        }
        analytics.trackEvent(step.notGrantedViewEvent)

        val stepText = view.findViewById<TextView>(R.id.step_text)
        // The step counter is hidden unless at least two types are granted. It reads 1 of 2 when
        // remaining is zero and 2 of 2 otherwise.
        stepText.visibility = if (satisfied <= 1) View.INVISIBLE else View.VISIBLE
        stepText.setText(if (remaining <= 0) R.string.step_1_of_2 else R.string.step_2_of_2)
        view.findViewById<TextView>(R.id.body_text).setText(step.bodyResId)
        view.findViewById<TextView>(R.id.header_text).setText(step.headerResId)
        view.findViewById<ImageView>(R.id.badge).setImageResource(step.iconResId)
    }
}
