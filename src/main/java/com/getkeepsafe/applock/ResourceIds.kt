/*
 * Aliases R.id as ViewIds and as Id, and R.styleable as Styleable.
 */
package com.getkeepsafe.applock

/**
 * Names under which the code reads the aapt-made R.
 */
object ResourceIds {
    typealias ViewIds = R.id
    typealias Id = R.id
    typealias Styleable = R.styleable
}
