// Stand-in for an outside Android helper library: dp to pixels as a Float (the app's own dpToPx gives Int).
package com.getkeepsafe.core.android.util

import android.content.Context
import android.util.TypedValue

object ResourceHelper {
    fun dpToPx(context: Context, dp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
