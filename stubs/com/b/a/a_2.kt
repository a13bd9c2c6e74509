// Stand-in for the Crashlytics kit (not served): records the log lines and exceptions it is given,
// once Fabric (a.a.a.a.c_2) has started it, and writes them to logcat; nothing leaves the device.
package com.b.a

import android.util.Log
import a.a.a.a.c_2

class a_2 {
    /** The answers kit that comes with this one. */
    val answers = com.b.a.a.a_2()
    val logs = mutableListOf<String>()
    val exceptions = mutableListOf<Throwable>()

    companion object {
        private const val TAG = "Crashlytics"

        private fun started() = c_2.kits.filterIsInstance<a_2>().firstOrNull()

        /** Logs a line to go with the next report. */
        @JvmStatic
        fun a(message: String) {
            // Crashlytics.log(String) keeps lines out of logcat, whereas this writes every line
            // there too.
            Log.i(TAG, message)
            started()?.logs?.add(message)
        }

        /** Reports a caught exception. */
        @JvmStatic
        fun a(throwable: Throwable) {
            Log.w(TAG, throwable)
            started()?.exceptions?.add(throwable)
        }
    }
}
