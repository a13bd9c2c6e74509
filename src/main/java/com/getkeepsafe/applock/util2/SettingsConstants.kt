/*
 * Declares DEFAULT_VALUE, a top-level val of 20 visible across the package.
 */
package com.getkeepsafe.applock.util2

val DEFAULT_VALUE = 20
