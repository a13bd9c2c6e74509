/*
 * Maximum of three or more values: the fixed three are compared pairwise, then the largest extra
 * is folded in.
 */
package com.getkeepsafe.applock.util2

import kotlin.math.max

fun max(a: Int, b: Int, c: Int, vararg more: Int): Int {
    val max = max(a, max(b, c))
    return if (more.isNotEmpty()) {
        // The !! cannot fail because more was checked non-empty.
        val addMax = more.max()!!
        max(max, addMax)
    } else {
        max
    }
}

fun max(a: Float, b: Float, c: Float, vararg more: Float): Float {
    val max = max(a, max(b, c))
    return if (more.isNotEmpty()) {
        val addMax = more.max()!!
        max(max, addMax)
    } else {
        max
    }
}
