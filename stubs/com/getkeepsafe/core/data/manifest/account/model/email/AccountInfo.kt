// Stand-in for an outside core library's account model: one email record of the device's account.
package com.getkeepsafe.core.data.manifest.account.model.email

import android.util.Log
import com.getkeepsafe.core.api.account.model.data.email.EmailAddress
import java.util.UUID

class AccountInfo(private val id: String, address: String, isVerified: Boolean, val isPrimary: Boolean,
                  internal val token: String = UUID.randomUUID().toString())
    : EmailAddress(address, isVerified) {

    fun id() = id

    /** Changes are made on the device at once, so no record waits for the service. */
    val isPending: Boolean
        get() = false

    /**
     * Sends (to the log) the verification mail of an unverified address, with the link that verifies it
     * (see the account manifest's followVerificationLink); false when it is verified.
     */
    fun resendVerification(): Boolean {
        if (isVerified) return false
        val service = System.getProperty("applock.accounts.url", "https://accounts.service.example")
        Log.i("Accounts", "Verification mail to $address: $service/v1/verify?token=$token")
        return true
    }
}
