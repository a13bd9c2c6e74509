/*
 * Collects the user's email during setup and passes it to SetPasswordActivity. When the view is
 * created, the field is filled from the stored USER_EMAIL preference or, if that is blank, from
 * the device's accounts, and then focused. The keyboard is forced up on resume and hidden on
 * pause. The enter button and the keyboard's done action both go through submitEmail, which checks
 * the address against the platform email pattern. A valid address is reported to the activity;
 * otherwise an error message appears and the container background flashes. Skipping reports
 * straight to the activity, and any edit clears the error text.
 */
package com.getkeepsafe.applock.ui.signup

import android.accounts.AccountManager
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds.ViewIds
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getStringPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.util.inputMethodManager
import com.getkeepsafe.applock.util.setOnTextChanged

internal class CreateEmailFragment: Fragment() {
    /**
     * Assigned in onCreate from the app globals, so it must not be read before then.
     */
    lateinit var analytics: AnalyticsHub

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = App.requireGlobals().analytics
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_email_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because prefillEmail reads the fragment's view,
        // which is only set once onCreateView has returned.
        prefillEmail()

        // Returning true consumes the editor action; false lets the keyboard's default handling
        // run.
        view.findViewById<EditText>(ViewIds.enter_email).setOnEditorActionListener { _, actionId, _ ->
            shouldSubmitOnAction(actionId)
        }

        view.findViewById<Button>(ViewIds.enter).setOnClickListener {
            submitEmail()
        }

        view.findViewById<Button>(ViewIds.skip).setOnClickListener {
            // The cast means this fragment must be hosted by SetPasswordActivity.
            analytics.trackEvent("SKIP_EMAIL")
            (activity as SetPasswordActivity).onEmailSkipped()
        }

        view.findViewById<EditText>(ViewIds.enter_email).setOnTextChanged {
            // Any edit clears a previous invalid-email message so it does not linger while the
            // user corrects the address.
            view.findViewById<TextView>(ViewIds.email_message).text = null
        }
    }

    private fun prefillEmail() {
        val prefillEmail = activity!!.prefs().getStringPref(PreferenceKeys.USER_EMAIL)
        // A missing or blank stored email such as "  " falls back to the device accounts, and that
        // lookup may itself return null.
        val gmail = if (prefillEmail.isNullOrBlank()) findGmailAddress() else prefillEmail
        view!!.findViewById<EditText>(ViewIds.enter_email).apply {
            setText(gmail, TextView.BufferType.EDITABLE)
            requestFocus()
        }
    }

    private fun findGmailAddress(): String? {
        // Keeps account names in device order that match the email pattern and returns the first
        // ending in gmail.com, or null when none does.
        return AccountManager.get(activity)
                .accounts
                .map { it.name }
                .filter { isValidEmail(it) }
                .firstOrNull { it.endsWith("gmail.com") }
    }

    override fun onResume() {
        super.onResume()
        // SHOW_FORCED opens the keyboard for the field focused in prefillEmail without waiting for
        // a tap.
        context!!.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT)
        analytics.trackEvent("VIEW_ENTER_EMAIL")
    }

    override fun onPause() {
        // Hides the keyboard through the email field's window token before the fragment pauses.
        context!!.inputMethodManager.hideSoftInputFromWindow(
                view!!.findViewById<EditText>(ViewIds.enter_email).windowToken, 0)
        super.onPause()
    }

    internal fun shouldSubmitOnAction(actionId: Int): Boolean {
        val enter = view!!.findViewById<Button>(ViewIds.enter)
        // Masking with IME_MASK_ACTION compares only the action bits. A disabled enter button
        // blocks keyboard submission as well.
        if (enter.isEnabled && (actionId and android.view.inputmethod.EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            submitEmail()
            return true
        }

        return false
    }

    internal fun submitEmail() {
        val email = view!!.findViewById<EditText>(ViewIds.enter_email).text.toString().trim()
        if (isValidEmail(email)) {
            (activity as SetPasswordActivity).onEmailEntered(email)
        } else {
            showInvalidEmail()
        }
    }

    internal fun showInvalidEmail() {
        val message = view!!.findViewById<TextView>(ViewIds.email_message)
        message.setText(R.string.wrong_email)
        animateErrorColor()
    }

    internal fun isValidEmail(string: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(string).matches()
    }

    internal fun animateErrorColor() {
        val startColor = context!!.getColor(R.color.color_primary)
        val endColor = context!!.getColor(R.color.alert)
        val animDuration = context!!.resources.getInteger(android.R.integer.config_longAnimTime).toLong()

        // Goes from the alert color back to the primary color, so the background jumps to the
        // alert color and fades out over the platform's long animation time.
        val animation = ValueAnimator.ofObject(ArgbEvaluator(), endColor, startColor)
        animation.duration = animDuration
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.addUpdateListener { anim ->
            val layout = view!!.findViewById<LinearLayout>(ViewIds.container)
            layout.setBackgroundColor(anim.animatedValue as Int)
        }
        animation.start()
    }
}
