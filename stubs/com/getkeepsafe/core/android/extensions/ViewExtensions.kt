// Stand-in for an outside Android helper library: the view extensions the app has no own form of.
package com.getkeepsafe.core.android.extensions

import android.view.View
import android.widget.TextView

/** Shown, or gone when not visible. */
fun View.setVisibility(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** The text as a String. */
fun TextView.text(): String = text.toString()
