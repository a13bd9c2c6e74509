// Stand-in for an outside Android helper library: the view and text helpers the app has no own form of.
package com.getkeepsafe.core.android.util

import android.content.Context
import android.support.annotation.StringRes
import android.support.annotation.StyleRes
import android.support.v4.text.HtmlCompat
import android.support.v4.widget.TextViewCompat
import android.view.View
import android.widget.TextView

/** The string resource formatted with args, read as HTML. */
fun getHtmlString(context: Context, @StringRes id: Int, vararg args: Any): CharSequence =
        HtmlCompat.fromHtml(context.getString(id, *args), HtmlCompat.FROM_HTML_MODE_LEGACY)

fun setTextAppearanceCompat(view: TextView, @StyleRes style: Int) = TextViewCompat.setTextAppearance(view, style)

/** Shown, or gone when not visible. */
fun setVisible(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}
