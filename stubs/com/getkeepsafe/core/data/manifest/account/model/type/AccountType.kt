// Stand-in for an outside core library's account model: the account's subscription type.
package com.getkeepsafe.core.data.manifest.account.model.type

enum class AccountType { FREE, PRO, FREE_PRO }
