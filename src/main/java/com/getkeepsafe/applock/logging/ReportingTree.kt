package com.getkeepsafe.applock.logging

import android.util.Log
import timber.log.Timber

class ReportingTree : Timber.Tree() {

    // Only priorities above DEBUG are reported, with the stack trace appended
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority <= Log.DEBUG) return

        var msg = message
        if (t != null) {
            msg = msg + "\n" + Log.getStackTraceString(t)
        }

        com.b.a.a_2.a(msg)
        // The throwable is also reported on its own, after the text.
        t?.let { com.b.a.a_2.a(it) }
    }
}
