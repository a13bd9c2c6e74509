/*
 * Binds one app row in the lock list, with the label on a button, a switch for the monitored state
 * and a Picasso-loaded icon. Tapping the button flips info.monitored in place, syncs the switch
 * and reports the position and info to toggleListener. listType decides whether the button stays
 * clickable afterwards.
 */
package com.getkeepsafe.applock.ui.main.adapter

import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.ResourceIds
import com.getkeepsafe.applock.base.App
import com.getkeepsafe.applock.help.loadAppIcon
import com.getkeepsafe.applock.ui.main.model.AppInfo
import com.getkeepsafe.applock.ui.main.model.ListType
import com.squareup.picasso.Picasso

class AppLockItem(
        val info: AppInfo,
        private val listType: ListType,
        private val toggleListener: (Int, AppInfo) -> Unit,
        private val picasso: Picasso = App.requireGlobals().picasso
) : com.github.ajalt.a.b_2(R.layout.list_item_app_lock) {
    override fun a(itemView: View, position: Int) {
        val button = itemView.findViewById(ResourceIds.ViewIds.item_button) as Button
        val switch = itemView.findViewById(ResourceIds.ViewIds.app_monitored_switch) as SwitchCompat

        button.setOnClickListener(null)

        button.text = info.label
        // Reset on every bind because an earlier click may have disabled it.
        button.isClickable = true
        switch.isChecked = info.monitored

        (itemView.findViewById(ResourceIds.ViewIds.app_icon) as ImageView).setImageDrawable(null)
        picasso.loadAppIcon(info.packageName).into(itemView.findViewById(ResourceIds.ViewIds.app_icon) as ImageView)

        button.setOnClickListener {
            // For example, true becomes false and the switch unchecks. If allowsToggle now rejects
            // info, taps are ignored until the next bind.
            val monitored = !info.monitored
            info.monitored = monitored
            switch.isChecked = monitored
            if (!listType.allowsToggle(info)) {
                button.isClickable = false
            }

            toggleListener.invoke(position, info)
        }
    }
}
