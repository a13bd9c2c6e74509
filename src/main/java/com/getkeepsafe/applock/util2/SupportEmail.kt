/*
 * Opens an email client addressed to the support inbox, or shows a toast when no client is
 * installed.
 */
package com.getkeepsafe.applock.util2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.getkeepsafe.applock.R

object SupportEmail {

    fun sendSupportEmail(context: Context) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("help@mail.example"))
        // Resolving first avoids the ActivityNotFoundException that startActivity would throw when
        // no mailto handler exists.
        val resolved = intent.resolveActivity(context.packageManager) != null

        if (resolved) {
            context.startActivity(intent)
        } else {
            Toast.makeText(context, context.getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show()
        }

    }
}
