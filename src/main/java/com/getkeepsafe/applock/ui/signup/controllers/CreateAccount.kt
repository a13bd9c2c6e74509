/*
 * Email step of signing in: both buttons read and check the same email field, then hand an
 * AccountApiActions call to the inherited send, together with what to do on success. Create
 * account signs up and moves on with showNextStep. Log in asks for an access code to be mailed and
 * pushes a Redeem screen, where that code is typed in.
 */
package com.getkeepsafe.applock.ui.signup.controllers

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.bluelinelabs.conductor.RouterTransaction
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.account.api.AccountApiActions
import java.util.Locale

/** Email entry: signs up a new account, or asks for an access code to log in to an existing one. */
class CreateAccount(args: Bundle? = null) : AccountRequestController(args) {
    companion object {
        fun newInstance() = CreateAccount()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_create_account, container, false)
        // Each listener gets the inflated view, from which the field is read and on which errors
        // are shown.
        view.findViewById<View>(R.id.create_account).setOnClickListener { signup(view) }
        view.findViewById<View>(R.id.log_in).setOnClickListener { requestAccessCode(view) }
        return view
    }

    private fun signup(view: View) {
        // enteredEmail has already shown the error when it returns null, so nothing is sent.
        val email = enteredEmail(view) ?: return
        // The part before the @ is the first username; account settings can change it
        send(view, { context, manifest, client ->
            AccountApiActions.signup(context, email, email.substringBefore('@'), Locale.getDefault().country, client, manifest)
        }) { showNextStep() }
    }

    private fun requestAccessCode(view: View) {
        val email = enteredEmail(view) ?: return
        send(view, { context, manifest, client ->
            AccountApiActions.sendAccessCodeForLogin(context, email, client, manifest)
        }) { router.pushController(RouterTransaction.with(Redeem.newInstance())) }
    }

    private fun enteredEmail(view: View): String? {
        val email = view.findViewById<EditText>(R.id.enter_email).text.toString().trim()
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) return email
        showError(view, view.context.getString(R.string.wrong_email))
        return null
    }
}
