/*
 * send clears the old error, shows progress, drops any request still running and runs the given
 * call on the io scheduler. Back on the main thread it hides progress and then either calls done
 * or shows the error and, for a transient failure, a retry. Subclasses end a step through
 * showNextStep, which picks the next screen from the stored master password. The running request
 * is dropped when the view goes.
 */
package com.getkeepsafe.applock.ui.signup.controllers

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.account.api.ApiException
import com.getkeepsafe.applock.preferences.AppLockSettings
import com.getkeepsafe.applock.preferences.PreferenceKeys
import com.getkeepsafe.applock.preferences.getStringPref
import com.getkeepsafe.applock.preferences.prefs
import com.getkeepsafe.applock.ui.main.view.AppListActivity
import com.getkeepsafe.core.common.storage.manifest.account.state.AccountState
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient

/**
 * A sign-up step that sends one request to the accounts service at a time. Its layout holds
 * progress, error_text and retry: the server's error is shown, and a transient one can be retried.
 */
abstract class AccountRequestController(args: Bundle?) : Controller(args) {
    /**
     * Holds only the latest request; send and onDestroyView dispose it.
     */
    private var request: Disposable? = null

    protected fun send(view: View, call: (Context, AccountState, OkHttpClient) -> Completable, done: () -> Unit) {
        // The controller must be attached; otherwise the !! throws.
        val context = applicationContext!!
        val progress = view.findViewById<View>(R.id.progress)
        val retry = view.findViewById<View>(R.id.retry)
        showError(view, null)
        progress.visibility = View.VISIBLE
        // Disposing the previous request keeps its callbacks from touching the views once a new
        // request starts.
        request?.dispose()
        // Each call gets a new AccountState and a new OkHttpClient.
        request = call(context, AccountState(context), OkHttpClient())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progress.visibility = View.GONE
                    done()
                }, {
                    progress.visibility = View.GONE
                    showError(view, if (it is ApiException) context.getString(R.string.signup_error_server, it.message)
                            else context.getString(R.string.signup_error_connection))
                    // A 5xx answer or no answer at all may pass on a second try
                    retry.visibility = if (it !is ApiException || it.isTransient) View.VISIBLE else View.GONE
                    // Retry runs send again with the same call and done.
                    retry.setOnClickListener { send(view, call, done) }
                })
    }

    protected fun showError(view: View, message: String?) {
        view.findViewById<TextView>(R.id.error_text).text = message
        // Clearing the error always hides retry as well, so send's error path sets retry after it
        // calls showError.
        view.findViewById<View>(R.id.retry).visibility = View.GONE
    }

    /** With an account on the device: the master password when none is set yet, else the app list. */
    protected fun showNextStep() {
        val activity = activity!!
        // A null password and an empty one both count as none set.
        if (activity.prefs().getStringPref(PreferenceKeys.MASTER_PASSWORD).isNullOrEmpty()) {
            // setRoot replaces the back stack, so back cannot return to the sign-up step.
            router.setRoot(RouterTransaction.with(EnterPassword.newInstance(true, AppLockSettings.getLockType(activity))))
        } else {
            startActivity(AppListActivity.createIntent(activity))
            activity.finish()
        }
    }

    override fun onDestroyView(view: View) {
        request?.dispose()
        super.onDestroyView(view)
    }
}
