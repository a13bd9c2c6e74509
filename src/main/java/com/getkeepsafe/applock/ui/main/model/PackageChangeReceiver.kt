/*
 * Wraps a callback in a BroadcastReceiver that hears package add, remove and change broadcasts
 * once register is called.
 */
package com.getkeepsafe.applock.ui.main.model

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Calls [onChange] when a package is installed, removed or changed while registered.
 */
class PackageChangeReceiver(private val onChange: () -> Unit) : BroadcastReceiver() {
    fun register(context: Context) {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            // These broadcasts carry a package: data URI, and a filter without this scheme matches
            // none of them.
            addDataScheme("package")
        }
        context.registerReceiver(this, filter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        onChange()
    }
}
