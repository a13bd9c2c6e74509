package com.getkeepsafe.applock.util

/**
 * Checks, ignoring case, if every character of [needle] appears in this String in the same order, though the letters
 * may be further apart than those in the needle. For instance, "a.b..c" would containsFuzzy "abc"
 */
fun String.containsFuzzy(needle: String): Boolean {
    var start = 0
    if  (needle.isEmpty()) {
        return true
    }

    // A longer needle can never fit in order.
    if (needle.length > length) {
        return false
    }

    val hay = toLowerCase()
    val query = needle.toLowerCase()

    needle@for (ch in query.toCharArray()) {
        // Needle characters remain but the haystack is used up.
        if (start >= length) {
            return false
        }

        if (start <= length -1) {
            haystack@for (idx in start..length - 1) {
                if (hay[idx] == ch) {
                    // Resuming after the match uses each haystack character at most once and keeps
                    // the order.
                    start = idx + 1
                    break@haystack
                }

                // Reached the end without this character, so the needle cannot match.
                if (idx == length - 1) {
                    return false
                }
            }

        }
    }

    return true
}
