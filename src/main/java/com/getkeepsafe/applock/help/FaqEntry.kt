/*
 * Holds one FAQ item: its heading, full text and raw resource id.
 */
package com.getkeepsafe.applock.help

data class FaqEntry(val title: String, val content: String, val resid: Int)
