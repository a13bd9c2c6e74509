// Stand-in for an outside core library's account model: an email address of the account.
package com.getkeepsafe.core.api.account.model.data.email

open class EmailAddress(val address: String, val isVerified: Boolean)
