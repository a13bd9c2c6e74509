// Stand-in for an outside core library's request signer: SHA256withECDSA with the account's private key.
package com.getkeepsafe.core.common.network.signing

import android.util.Base64
import java.security.PrivateKey
import java.security.Signature

class RequestSigner(private val key: PrivateKey) {
    /** The signature of data, URL-safe Base64. */
    fun sign(data: ByteArray): String {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key)
        signature.update(data)
        return Base64.encodeToString(signature.sign(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
