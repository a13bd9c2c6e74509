/*
 * Static row: it only inflates item_feedback_decline, and binding sets nothing.
 */
package com.getkeepsafe.applock.ui.main.adapter

import android.view.View
import com.getkeepsafe.applock.R

class FeedbackDeclineItem() : com.github.ajalt.a.b_2(R.layout.item_feedback_decline) {
    override fun a(itemView: View, position: Int) { }
}
