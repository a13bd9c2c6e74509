/*
 * Converts dp to whole pixels using the display density, truncating: 3 dp at density 1.5 gives
 * 4.5, returned as 4.
 */
package com.getkeepsafe.applock.util2

import android.content.Context
import android.util.TypedValue

fun Context.dpToPx(dp: Int): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            resources.displayMetrics).toInt()
}
