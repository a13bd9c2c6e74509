package com.getkeepsafe.applock.logging

import android.util.Log

class ReportingTree : h.a.a_2.b_2() {

    // Only priorities above 3 are reported, with the stack trace appended
    override fun a(priority: Int, tag: String?, message: String?, t: Throwable?) {
        if (priority <= 3) return

        // A null message still lets the stack trace be sent.
        var msg = message ?: ""
        if (t != null) {
            msg = msg + "\n" + Log.getStackTraceString(t)
        }

        com.b.a.a_2.a(msg)
        // The throwable is also reported on its own, after the text.
        t?.let { com.b.a.a_2.a(it) }
    }
}
