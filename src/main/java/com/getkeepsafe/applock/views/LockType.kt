/*
 * Pairs each lock type with its name string and fills a label string with that name as its format
 * argument.
 */
package com.getkeepsafe.applock.views

import android.content.Context
import com.getkeepsafe.applock.R

enum class LockType(val textRes: Int) {
    PIN(R.string.lock_type_pin),
    PATTERN(R.string.lock_type_pattern);

    fun formatLabel(context: Context, labelRes: Int): String = context.getString(labelRes, context.getString(textRes))
}
