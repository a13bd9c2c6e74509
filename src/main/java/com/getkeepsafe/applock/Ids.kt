/*
 * Aliases R.id as Ids.ViewIds for code that reads view ids.
 */
package com.getkeepsafe.applock

/**
 * A name under which the code reads the aapt-made R.
 */
object Ids {
    typealias ViewIds = R.id
}
