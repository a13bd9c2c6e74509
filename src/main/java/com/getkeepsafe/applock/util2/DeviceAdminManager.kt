/*
 * Wraps DevicePolicyManager for the app's single admin component, AdminReceiver, which each method
 * names through a freshly built ComponentName. isAdminActive reports the current state, and
 * removeAdmin gives the rights up. createAddAdminIntent returns an intent that the caller must
 * start to show the system activation screen with the app's explanation text.
 */
package com.getkeepsafe.applock.util2

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.getkeepsafe.applock.R
import com.getkeepsafe.applock.receivers.AdminReceiver
import com.getkeepsafe.applock.util.devicePolicyManager

object DeviceAdminManager {
    fun removeAdmin(context: Context) {
        val component = ComponentName(context, AdminReceiver::class.java)
        context.devicePolicyManager.removeActiveAdmin(component)
    }

    fun isAdminActive(context: Context): Boolean {
        val component = ComponentName(context, AdminReceiver::class.java)
        return context.devicePolicyManager.isAdminActive(component)
    }

    fun createAddAdminIntent(context: Context): Intent {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)

        val component = ComponentName(context, AdminReceiver::class.java)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component)
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.settings_device_admin_long_description))
        return intent
    }
}
