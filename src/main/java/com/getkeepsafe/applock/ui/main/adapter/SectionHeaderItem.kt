/*
 * Section header row. Binding sets the title from a string resource id and shows the divider only
 * when showDivider is true. Otherwise the divider is GONE, so it takes no layout space.
 */
package com.getkeepsafe.applock.ui.main.adapter

import android.view.View
import android.widget.TextView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds

class SectionHeaderItem(
        private val titleRes: Int,
        private val showDivider: Boolean
) : com.github.ajalt.a.b_2(R.layout.list_section_header) {
    override fun a(itemView: View, position: Int) {
        (itemView.findViewById(ResourceIds.ViewIds.title) as TextView).setText(titleRes)
        itemView.findViewById<View>(ResourceIds.ViewIds.divider)
                .visibility = if (showDivider) { View.VISIBLE } else { View.GONE }
    }
}
