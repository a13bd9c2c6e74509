// Stand-in for the Reprint fingerprint library (not served): an authentication failure as an
// exception; a the reason, b the message, c whether it was fatal.
package com.github.ajalt.reprint.b

import com.github.ajalt.reprint.a.a_2 as Reason

class a_2(@JvmField val a: Reason, @JvmField val c: Boolean, @JvmField val b: CharSequence?,
          errorCode: Int, vendorCode: Int) : Exception("$a ($errorCode/$vendorCode): $b")
