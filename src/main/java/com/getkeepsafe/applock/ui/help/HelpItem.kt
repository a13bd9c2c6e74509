/*
 * Binds one help-topic row by showing the title and making its button start MarkdownActivity for
 * resId. The held activity is what starts the new screen.
 */
package com.getkeepsafe.applock.ui.help

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds
import com.getkeepsafe.applock.ui.base.BaseActivity

internal class HelpItem(
        private val title: String,
        val resId: Int,
        val activity: BaseActivity
) : com.github.ajalt.a.b_2(R.layout.item_help) {

    override fun a(itemView: View, position: Int) {
        (itemView.findViewById(ResourceIds.ViewIds.title) as TextView).text = title
        (itemView.findViewById(ResourceIds.ViewIds.button) as Button).setOnClickListener {
            val context = itemView.context
            // The view's context only builds the Intent, and the held activity launches it.
            activity.startActivity(MarkdownActivity.newIntent(context, resId))
        }
    }
}
