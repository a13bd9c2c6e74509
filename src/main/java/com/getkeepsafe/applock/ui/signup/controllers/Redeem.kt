/*
 * Access-code step: the field starts with the code from the arguments, and Log in sends the
 * trimmed code through the inherited send with AccountApiActions.login. It moves on with
 * showNextStep when that succeeds.
 */
package com.getkeepsafe.applock.ui.signup.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.account.api.AccountApiActions

/** Access code entry (prefilled from a login link): exchanges the mailed code for the account's credentials. */
class Redeem(args: Bundle?) : AccountRequestController(args) {
    companion object {
        private const val ArgAccessCode = "ARG_ACCESS_CODE"

        /**
         * A null code is stored as it is; setText then leaves the field empty.
         */
        fun newInstance(accessCode: String? = null) = Redeem(Bundle().apply { putString(ArgAccessCode, accessCode) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_redeem, container, false)
        val code = view.findViewById<EditText>(R.id.access_code)
        code.setText(args.getString(ArgAccessCode))
        view.findViewById<View>(R.id.log_in).setOnClickListener {
            val entered = code.text.toString().trim()
            // A blank field sends nothing and shows no error.
            if (entered.isNotEmpty()) {
                send(view, { context, manifest, client -> AccountApiActions.login(context, entered, client, manifest) }) { showNextStep() }
            }
        }
        return view
    }
}
