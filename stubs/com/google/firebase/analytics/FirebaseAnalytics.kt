// Stand-in for Firebase Analytics (not served): records each event and user property it is given
// in memory and writes it to logcat; nothing leaves the device.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor(private val context: Context) {
    /** Events logged, oldest first: name and parameters. */
    val events = mutableListOf<Pair<String, Bundle?>>()
    val userProperties = mutableMapOf<String, String?>()

    /**
     * Any name is recorded, unlike Firebase Analytics, which drops an event whose name breaks its
     * naming rules, such as length.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
        Log.i(TAG, "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
        Log.i(TAG, "user property $name=$value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private var instance: FirebaseAnalytics? = null

        /** One instance per application. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: FirebaseAnalytics(app).also { instance = it }
        }
    }
}
