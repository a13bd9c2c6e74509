/*
 * Feedback prompt row. Each bind attaches the caller's yes and no listeners to button_yes and
 * button_no, so the answers' effects belong entirely to whoever builds the item.
 */
package com.getkeepsafe.applock.ui.main.adapter

import android.view.View
import android.widget.Button
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds

class FeedbackPromptItem(
        private val listenerYes: View.OnClickListener,
        private val listenerNo: View.OnClickListener
) : com.github.ajalt.a.b_2(R.layout.item_feedback_prompt) {
    override fun a(itemView: View, position: Int) {
        (itemView.findViewById(ResourceIds.ViewIds.button_yes) as Button).setOnClickListener(listenerYes)
        (itemView.findViewById(ResourceIds.ViewIds.button_no) as Button).setOnClickListener(listenerNo)
    }
}
