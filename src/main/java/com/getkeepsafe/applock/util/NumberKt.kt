package com.getkeepsafe.applock.util

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Zero-pads to width digits, e.g. 7.formatPadded(2) gives "07".
 */
fun Int.formatPadded(width: Int): String {
    return String.format("%0${width}d", this)
}

fun Long.divideDecimal(divisor: Long): BigDecimal {
    val dividend = BigDecimal.valueOf(this)
    val divisor = BigDecimal.valueOf(divisor)
    // Scale stays 0, so the result is whole: 5/2 gives 2 and 7/2 gives 4; a zero divisor throws
    // ArithmeticException.
    return dividend.divide(divisor, RoundingMode.HALF_EVEN)
}
