/*
 * Rating row with the same shape as the prompt row. Binding hooks the supplied yes and no
 * listeners onto button_yes and button_no and adds no behaviour of its own.
 */
package com.getkeepsafe.applock.ui.main.adapter

import android.view.View
import android.widget.Button
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds

class FeedbackRateItem(
        private val listenerYes: View.OnClickListener,
        private val listenerNo: View.OnClickListener
) : com.github.ajalt.a.b_2(R.layout.item_feedback_rate) {
    override fun a(itemView: View, position: Int) {
        (itemView.findViewById(ResourceIds.ViewIds.button_yes) as Button).setOnClickListener(listenerYes)
        (itemView.findViewById(ResourceIds.ViewIds.button_no) as Button).setOnClickListener(listenerNo)
    }
}
