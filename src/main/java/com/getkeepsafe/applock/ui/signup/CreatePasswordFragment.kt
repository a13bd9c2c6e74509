/*
 * Hosts a PasswordEntryView that leads the user through creating and then confirming a lock entry
 * of a given LockType, and reports the result to SetPasswordActivity. The type travels in the
 * arguments bundle built by inputTypeKeyOf and is read back in onCreate. It defaults to PIN when
 * no arguments are present or the stored name is not recognised. The fragment registers itself as
 * the view's entry callbacks and state listener and records analytics as the view moves between
 * its create and confirm states. A finished entry goes to onPasswordEntered, and a reset triggers
 * the activity's back handling.
 */
package com.getkeepsafe.applock.ui.signup

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.getkeepsafe.applock.analytics.AnalyticsHub
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.views.LockType
import com.getkeepsafe.applock.views.entry.LockScreen.EntryCallbacks
import com.getkeepsafe.applock.views.entry.LockScreen.StateChangeListener
import com.getkeepsafe.applock.views.entry.PasswordEntryView
import timber.log.Timber

internal class CreatePasswordFragment: Fragment(), EntryCallbacks, StateChangeListener {
    companion object {
        private var inputTypeExtraKey = "ARG_INPUT_TYPE"
        private fun getInputTypeKey() = inputTypeExtraKey

        /**
         * Stores the enum's name so that LockType.valueOf in onCreate can restore it.
         */
        fun inputTypeKeyOf(inputType: LockType): CreatePasswordFragment {
            return CreatePasswordFragment().apply {
                arguments = Bundle().apply {
                    putString(getInputTypeKey(), inputType.name)
                }
            }
        }
    }

    lateinit var analytics: AnalyticsHub
    private var passwordView: PasswordEntryView? = null
    private var inputType: LockType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance, and so its inputType, survives configuration changes; only the
        // view is rebuilt, in onCreateView.
        retainInstance = true
        analytics = App.requireGlobals().analytics

        inputType = LockType.PIN
        arguments?.apply {
            try {
                // valueOf throws IllegalArgumentException for an unknown name, which leaves the
                // PIN default in place.
                inputType = LockType.valueOf(getString(getInputTypeKey()))
            } catch (e: IllegalArgumentException) {
                // Logs only when at least one Timber tree is planted.
                if (Timber.treeCount() > 0) {
                    Timber.e(e, "invalid argument ${getString(getInputTypeKey())}")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is built from the host activity, the chosen type and the parent container. The
        // fragment wires itself in before the view is shown.
        val view = PasswordEntryView(activity!!, inputType!!, container!!).apply {
            entryCallbacks = this@CreatePasswordFragment
            stateChangeListener = this@CreatePasswordFragment
            setStatusBarVisible(false)
        }
        passwordView = view
        return passwordView!!.rootView
    }

    override fun onResume() {
        super.onResume()
        if (passwordView != null) {
            val stateId = passwordView!!.getCurrentStateId()
            // An empty state id or CREATE_PIN_STATE counts as the create screen; any other state
            // counts as confirmation.
            if (stateId.isNotEmpty() && stateId != "CREATE_PIN_STATE") {
                analytics.trackEvent("VIEW_CONFIRM_PASSWORD")
            } else {
                analytics.trackEvent("VIEW_CREATE_PASSWORD")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tells the entry view to leave its current state whenever the fragment's view is torn
        // down.
        passwordView!!.exitState()
    }

    /**
     * Records confirmation and creation together, then hands the entry to the activity, which
     * stores it.
     */
    override fun onEntryAdded(entry: String) {
        analytics.trackEvent("CONFIRM_PASSWORD")
        analytics.trackEvent("CREATE_PASSWORD")
        (activity as SetPasswordActivity).onPasswordEntered(entry)
    }

    /**
     * A removed entry is tracked as a failed confirmation.
     */
    override fun onEntryRemoved(entry: String) {
        analytics.trackEvent("CONFIRM_PASSWORD")
        analytics.trackEvent("ERROR_CONFIRM_PASSWORD")
    }

    override fun onReset() {
        // A reset from the entry view is treated like the back key, so the activity decides where
        // to go.
        activity?.onBackPressed()
    }

    override fun onStateChanged(id: String) {
        // Only the switch into CONFIRM_PIN_STATE is tracked. The create view is tracked from
        // onResume.
        if ("CONFIRM_PIN_STATE" == id) {
            analytics.trackEvent("VIEW_CONFIRM_PASSWORD")
        }
    }
}
