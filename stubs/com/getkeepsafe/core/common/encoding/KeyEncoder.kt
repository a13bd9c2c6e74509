// Stand-in for an outside core library's key encoder: a public key as URL-safe Base64 of its X.509 form.
package com.getkeepsafe.core.common.encoding

import android.util.Base64
import java.security.PublicKey

object KeyEncoder {
    fun encode(key: PublicKey): String =
            Base64.encodeToString(key.encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
