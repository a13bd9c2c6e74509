/*
 * Small View helpers: a lambda-based text-change listener, a background setter that picks the API
 * available at runtime, and a view's center point.
 */
package com.getkeepsafe.applock.util

import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/**
 * Each call adds another watcher, so repeated calls stack listeners.
 */
fun TextView.setOnTextChanged(listener: (CharSequence) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {}
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        // Only this callback forwards, and it passes the full current text rather than the changed
        // range.
        override fun onTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {
            listener(text)
        }
    })
}

fun View.setBackgroundCompat(drawable: Drawable?) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        background = drawable
    } else {
        @Suppress("DEPRECATION")
        setBackgroundDrawable(drawable)
    }
}

/**
 * The center is in parent coordinates and uses integer division, so left 10 and right 21 give x
 * 15.
 */
fun View.getCenter(): Point = Point((left + right) / 2, (top + bottom) / 2)
