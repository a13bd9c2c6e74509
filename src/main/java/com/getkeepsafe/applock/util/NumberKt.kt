package com.getkeepsafe.applock.util

import java.math.BigDecimal
import java.math.MathContext

/**
 * Zero-pads to width digits, e.g. 7.formatPadded(2) gives "07".
 */
fun Int.formatPadded(width: Int): String {
    return String.format("%0${width}d", this)
}

fun Long.divideDecimal(divisor: Long): BigDecimal {
    val dividend = BigDecimal.valueOf(this)
    val divisor = BigDecimal.valueOf(divisor)
    // Keeps the fraction: 5/2 gives 2.5 and 990000/1000000 gives 0.99; a zero divisor throws
    // ArithmeticException.
    return dividend.divide(divisor, MathContext.DECIMAL64)
}
